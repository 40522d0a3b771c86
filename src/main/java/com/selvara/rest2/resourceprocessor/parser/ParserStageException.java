/*
 * Checked PipelineException raised by parser workers, wrapping the JSON, XML or I/O exception that
 * stopped parsing; each constructor passes straight to PipelineException.
 */
package com.selvara.rest2.resourceprocessor.parser;

import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;

public class ParserStageException extends PipelineException {

	private static final long serialVersionUID = 1L;

	public ParserStageException(Exception e){
		super(e);
	}
	
	public ParserStageException(String message, Exception e){
		super(message, e);
	}
	
	public ParserStageException(String message){
		super(message);
	}
}
