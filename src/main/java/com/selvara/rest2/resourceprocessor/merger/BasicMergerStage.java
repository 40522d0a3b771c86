/*
 * Merger stage that sends each mapped resource to one worker, the last one registered. A single
 * input gives one result, and a collection gives an ArrayList of results in iteration order.
 */
package com.selvara.rest2.resourceprocessor.merger;

import com.selvara.rest2.resourceprocessor.mapper.MappedResource;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.rest2.resourceprocessor.pipeline.stage.StageWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class BasicMergerStage extends BasicStage {

	protected StageWorker mergerWorker = null;
	
	@Override
	protected Class<?> getExpectedInputClass() {
		return MappedResource.class;
	}

	/**
	 * Returns false for every resource in this class.
	 */
	public boolean expectedInCache(MappedResource mappedResource) {
		return false;
	}
	
	@Override
	public Object process(Object input, Map<String, Object> parameters) throws PipelineException {
		Object result = null;
		if ((input instanceof Collection)) {
			Collection<?> inputCollection = (Collection<?>)input;
			Collection<Object> outputCollection = new ArrayList<Object>();
			result = outputCollection;
			for (Object obj : inputCollection) {
				outputCollection.add(mergerWorker.process(obj, parameters));
			}
		}
		else {
			result = mergerWorker.process(input, parameters);
		}
		return result;
	}
	
	// A single worker merges every resource, so the keys are ignored
	@Override
	public void register(StageWorker worker, String... keys) {
		// A later register call replaces the earlier worker.
		this.mergerWorker = worker;
	}
	
	/**
	 * Does nothing, so the registered worker stays in place whatever keys are passed.
	 */
	@Override
	public void unregister(String... keys) {
	}

	
}
