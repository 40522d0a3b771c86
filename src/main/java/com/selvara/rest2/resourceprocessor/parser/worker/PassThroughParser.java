/*
 * Used when fetched data has no stream: it reads nothing and returns a ParsedDocument with the
 * fetched content type and null data. BasicParserStage selects it whenever getStream() is null.
 */
package com.selvara.rest2.resourceprocessor.parser.worker;

import com.selvara.rest2.resourceprocessor.fetcher.FetchedData;
import com.selvara.rest2.resourceprocessor.parser.ParsedDocument;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.Map;

public class PassThroughParser extends BasicStageWorker {

	@Override
	public Object process(Object input, Map<String, Object> context)
			throws PipelineException {
		FetchedData fetchedData = (FetchedData)input;
		ParsedDocument parsedDocument = new ParsedDocument();
		parsedDocument.setContentType(fetchedData.getContentType());
		parsedDocument.setData(null);
		return parsedDocument;
	}

}
