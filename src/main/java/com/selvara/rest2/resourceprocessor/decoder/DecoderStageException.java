/*
 * Pipeline exception for decoding failures; the JSON decoder wraps its parse errors in it, and
 * each constructor passes straight to PipelineException.
 */
package com.selvara.rest2.resourceprocessor.decoder;

import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;

public class DecoderStageException extends PipelineException {

	private static final long serialVersionUID = 1L;

	public DecoderStageException(Exception e) {
		super(e);
	}

	public DecoderStageException(String msg, Exception e) {
		super(msg, e);
	}

	public DecoderStageException(String msg) {
		super(msg);
	}

}
