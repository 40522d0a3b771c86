/*
 * Contract for a pipeline stage that transforms input using a shared context map and routes work
 * to workers registered under string keys.
 */
package com.selvara.rest2.resourceprocessor.pipeline.stage;

import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;

import java.util.Map;

public interface Stage
{
	Object process(Object input, Map<String,Object> context) throws PipelineException;
	
	boolean canPerformConcurrently();
	void register(StageWorker worker, String ... keys);
	void unregister(String...keys);
	void unregister(StageWorker...workers);
 }
