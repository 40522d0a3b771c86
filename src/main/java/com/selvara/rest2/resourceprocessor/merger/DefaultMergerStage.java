/*
 * Merger stage whose single worker, registered at construction with no keys, is a
 * ContentValuesMerger.
 */
package com.selvara.rest2.resourceprocessor.merger;

import com.selvara.rest2.resourceprocessor.merger.worker.ContentValuesMerger;

public class DefaultMergerStage extends BasicMergerStage {

	public DefaultMergerStage() {
		super();
		registerDefaultWorkers();
	}
	
	public void registerDefaultWorkers() {
		register(new ContentValuesMerger());
	}
	
}
