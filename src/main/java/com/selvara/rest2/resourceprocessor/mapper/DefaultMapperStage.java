/*
 * Mapper stage that starts with the Atom feed and entry workers registered under their model
 * names, while any other model falls back to field-by-field mapping.
 */
package com.selvara.rest2.resourceprocessor.mapper;

import com.selvara.rest2.resourceprocessor.mapper.worker.AtomEntryMapper;
import com.selvara.rest2.resourceprocessor.mapper.worker.AtomFeedMapper;

public class DefaultMapperStage extends BasicMapperStage {

	public DefaultMapperStage() {
		super();
		registerDefaultWorkers();
	}
	
	public void registerDefaultWorkers() {
		register(new AtomFeedMapper(), "atom.feed");
		register(new AtomEntryMapper(), "atom.entry");
	}
	
}
