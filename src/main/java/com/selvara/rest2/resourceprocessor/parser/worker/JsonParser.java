/*
 * Reads the whole fetched stream into one string, parses the first JSON value from it and returns
 * that value in a ParsedDocument carrying the fetched content type. JSON and I/O errors are
 * wrapped in ParserStageException, and both readers are closed on every path.
 */
package com.selvara.rest2.resourceprocessor.parser.worker;

import android.util.Log;

import com.selvara.rest2.resourceprocessor.fetcher.FetchedData;
import com.selvara.rest2.resourceprocessor.parser.ParsedDocument;
import com.selvara.rest2.resourceprocessor.parser.ParserStageException;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONTokener;

public class JsonParser extends BasicStageWorker {

	@Override
	public Object process(Object input, Map<String, Object> context)
			throws PipelineException {
		InputStreamReader reader = null;
		BufferedReader bufferedReader = null;
		FetchedData fetchedData = (FetchedData)input;
		ParsedDocument parsedDocument = null;
		try {
	        // Decodes with the platform default charset. The stream must not be null, which
	        // BasicParserStage ensures by sending stream-less data to PassThroughParser.
	        reader = new InputStreamReader(fetchedData.getStream());
	        bufferedReader = new BufferedReader(reader);
	        StringBuilder builder = new StringBuilder();
	        String line = "";
	        while ((line = bufferedReader.readLine()) != null) {
	                // Line terminators are dropped as the lines are joined.
	                builder.append(line);
	        }
	        // nextValue reads one value (a JSONObject, JSONArray, String, Number, Boolean or
	        // JSONObject.NULL) and ignores any text after it; empty input throws JSONException.
	        Object jsonObject = new JSONTokener(builder.toString()).nextValue();
	        parsedDocument = new ParsedDocument();
	        parsedDocument.setContentType(fetchedData.getContentType());
	        parsedDocument.setData(jsonObject);
	        return parsedDocument;
		} catch (JSONException e) {
			throw new ParserStageException(e);
		}
		catch (IOException e) {
			throw new ParserStageException(e);
		} finally {
			closeQuietly(reader);
			closeQuietly(bufferedReader);
		}
	}
	
	private void closeQuietly(Closeable cl) {
		try {
			if (cl != null)
				cl.close();
		} catch (IOException e) {
			Log.w(getClass().getName(), "closeQuietly failed : " + e.getLocalizedMessage());
		}
	}
}
