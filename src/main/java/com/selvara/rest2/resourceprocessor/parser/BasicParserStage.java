/*
 * Parser stage that picks a worker by the fetched data's content type and returns whatever that
 * worker produces. Data without a stream goes to PassThroughParser. Data with a stream takes its
 * worker from the inherited keyToWorkers map, and the stream is closed once the worker returns or
 * throws.
 */
package com.selvara.rest2.resourceprocessor.parser;

import android.util.Log;

import com.selvara.rest2.resourceprocessor.fetcher.FetchedData;
import com.selvara.rest2.resourceprocessor.parser.worker.PassThroughParser;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.rest2.resourceprocessor.pipeline.stage.StageWorker;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public class BasicParserStage extends BasicStage {

	@Override
	protected Class<?> getExpectedInputClass() {
		return FetchedData.class;
	}

	@Override
	public Object process(Object input, Map<String, Object> context)
			throws PipelineException {
		super.process(input, context);		
		StageWorker worker = null;
		FetchedData fetchedData = (FetchedData)input;
		if (fetchedData. getStream()==null)
			worker = new PassThroughParser();
		else {
			worker = keyToWorkers.get(fetchedData.getContentType());	
			if (worker == null) {
				closeQuietly(fetchedData.getStream());
				// An unknown content type closes the stream first, then fails with an unchecked
				// RuntimeException rather than a PipelineException.
				throw new RuntimeException("cannot find a worker to parse fetched document with content type: "+fetchedData.getContentType());			
			}
		}
		
		try {
			return worker.process(fetchedData, context);
		} finally {
			closeQuietly(fetchedData.getStream());
		}
	}
	
	/**
	 * Null is ignored and an IOException from close is only logged as a warning, so it does not
	 * replace an exception already in flight.
	 */
	private void closeQuietly(Closeable cl) {
		try {
			if (cl != null)
				cl.close();
		} catch (IOException e) {
			Log.w(getClass().getName(), "closeQuietly failed : " + e.getLocalizedMessage());
		}
	}

}
