/*
 * Picks a decoding worker for a parsed document by its content type and returns that worker's
 * result. Documents lacking data or a content type go to a worker that yields an empty list.
 */
package com.selvara.rest2.resourceprocessor.decoder;

import com.selvara.rest2.resourceprocessor.decoder.worker.PassThroughDecoder;
import com.selvara.rest2.resourceprocessor.parser.ParsedDocument;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.rest2.resourceprocessor.pipeline.stage.StageWorker;

import java.util.Map;

public class BasicDecoderStage extends BasicStage {

	@Override
	protected Class<?> getExpectedInputClass() {
		return ParsedDocument.class;
	}

	@Override
	public Object process(Object input, Map<String, Object> context) throws PipelineException {
		super.process(input, context);
		StageWorker stageWorker;
		
		ParsedDocument parsedDocument = (ParsedDocument) input;
		if (parsedDocument.getData() != null && parsedDocument.getContentType() != null) {
			// The lookup uses the content type string exactly as given, so a value with extra
			// parameters such as a charset suffix finds no worker and hits the unchecked exception
			// below.
			stageWorker = keyToWorkers.get(parsedDocument.getContentType());
			if (stageWorker == null) {
				throw new RuntimeException("cannot find a worker to parse data with content type: " + parsedDocument.getContentType());
			}
		} else {
			stageWorker = new PassThroughDecoder();
		}
		
		return stageWorker.process(parsedDocument, context);
	}
	
}
