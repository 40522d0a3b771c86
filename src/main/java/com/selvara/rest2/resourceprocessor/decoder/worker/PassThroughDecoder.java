/*
 * Worker that ignores its input and context and returns a fresh empty list; BasicDecoderStage uses
 * it when a document has no data or content type.
 */
package com.selvara.rest2.resourceprocessor.decoder.worker;

import com.selvara.rest2.resourceprocessor.decoder.DecodedResource;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.ArrayList;
import java.util.Map;

public class PassThroughDecoder extends BasicStageWorker {

	@Override
	public Object process(Object input, Map<String, Object> context) throws PipelineException {
		return new ArrayList<DecodedResource>();
	}

}
