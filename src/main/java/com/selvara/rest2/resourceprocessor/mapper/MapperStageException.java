/*
 * Pipeline exception type for mapper failures; BasicMapper uses the cause-only constructor to wrap
 * errors raised while mapping related objects through the stage.
 */
package com.selvara.rest2.resourceprocessor.mapper;

import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;

public class MapperStageException extends PipelineException {

	private static final long serialVersionUID = 1L;

	public MapperStageException(Exception e) {
		super(e);
	}
	
	public MapperStageException(String message, Exception e) {
		super(message, e);
	}
	
	public MapperStageException(String message) {
		super(message);
	}

}
