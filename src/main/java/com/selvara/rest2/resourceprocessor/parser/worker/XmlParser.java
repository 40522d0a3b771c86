/*
 * Reads the whole fetched stream into a string and parses it into a DOM Document, returned in a
 * ParsedDocument with the fetched content type. The factory keeps its default settings except that
 * external entities are turned off where supported. Parser setup, SAX and I/O errors are all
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
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser extends BasicStageWorker {
	@Override
	public Object process(Object input, Map<String, Object> context)
			throws PipelineException {

		InputStreamReader reader = null;
		BufferedReader bufferedReader = null;
		FetchedData fetchedData = (FetchedData)input;
		ParsedDocument parsedDocument = null;
		try {
	        // Text is decoded here with the platform default charset, so an encoding named in the
	        // XML declaration is not applied when the string is parsed later.
	        reader = new InputStreamReader(fetchedData.getStream());
	        bufferedReader = new BufferedReader(reader);
	        StringBuilder builder = new StringBuilder();
	        String line = "";
	        // Each line keeps its line break, so text and attributes split over lines stay apart.
	        while ((line = bufferedReader.readLine()) != null) {
	                builder.append(line).append('\n');
	        }
			// With default factory settings the parser is neither namespace-aware nor validating.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// not every parser implementation supports these features
			}
			// Can throw ParserConfigurationException, which, unlike the setFeature calls above, is
			// not ignored but wrapped.
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(builder.toString()));
			    
			// Empty or malformed text throws SAXException here.
			Document doc = dBuilder.parse(inputSource);		    

			// merges adjacent text nodes
			doc.getDocumentElement().normalize();
	        parsedDocument = new ParsedDocument();
	        parsedDocument.setContentType(fetchedData.getContentType());
	        parsedDocument.setData(doc);
	        return parsedDocument;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ParserStageException(e);
		}
		finally{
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
