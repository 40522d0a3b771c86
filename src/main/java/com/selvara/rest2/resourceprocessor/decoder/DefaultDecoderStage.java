/*
 * Decoder stage preloaded with the two built-in workers, so JSON and Atom documents resolve
 * without further setup; other content types still raise the lookup error in BasicDecoderStage.
 */
package com.selvara.rest2.resourceprocessor.decoder;

import com.selvara.rest2.resourceprocessor.decoder.worker.AtomDecoder;
import com.selvara.rest2.resourceprocessor.decoder.worker.DjangoJsonDecoder;

public class DefaultDecoderStage extends BasicDecoderStage {

	
	public DefaultDecoderStage() {
		this.registerDefaultWorkers();
	}

	public void registerDefaultWorkers() {
		this.register(new DjangoJsonDecoder(), "application/json");		
		this.register(new AtomDecoder(), "application/atom+xml");

	}

}
