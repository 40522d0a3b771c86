package com.selvara.rest2.resourceprocessor.parser;

import com.selvara.rest2.resourceprocessor.parser.worker.JsonParser;
import com.selvara.rest2.resourceprocessor.parser.worker.XmlParser;

public class DefaultParserStage extends BasicParserStage {

	/**
	 * Registers the JSON and XML workers at construction, under the content types the decoder
	 * stage uses.
	 */
	public DefaultParserStage() {
		this.registerDefaultWorkers();
	}

	public void registerDefaultWorkers() {
		this.register(new JsonParser(), "application/json");
		this.register(new XmlParser(), "application/atom+xml");
	}

}
