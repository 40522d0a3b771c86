/*
 * Pipeline exception type for merger failures, with constructors taking a cause, a message with a
 * cause, or a message alone.
 */
package com.selvara.rest2.resourceprocessor.merger;

import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;

public class MergerStageException extends PipelineException {

	private static final long serialVersionUID = 1L;

	public MergerStageException(Exception e) {
		super(e);
	}
	
	public MergerStageException(String message, Exception e) {
		super(message, e);
	}
	
	public MergerStageException(String message) {
		super(message);
	}

}
