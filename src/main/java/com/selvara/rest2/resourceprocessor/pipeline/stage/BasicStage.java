/*
 * Base stage that rejects inputs not of its expected class and maps string keys to workers, which
 * learn their stage on registration and leave by key or by worker.
 */
package com.selvara.rest2.resourceprocessor.pipeline.stage;

import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BasicStage implements Stage {
	/**
	 * A worker may sit under several keys; registering a key already in the map replaces its
	 * worker.
	 */
	protected final Map<String,StageWorker> keyToWorkers = new HashMap<String,StageWorker>();

	protected Class<?> getExpectedInputClass() {
		return Object.class;
	}
		
	@Override
	public Object process(Object input, Map<String, Object> context) throws PipelineException {
		// Uses exact class equality, so a subclass of the expected class is rejected; a null input
		// throws NullPointerException here.
		if(this.getExpectedInputClass() != input.getClass())
			throw new RuntimeException(this.getClass().getName()+": Invalid input, got " + input.getClass().getName() + " while expecting " + this.getExpectedInputClass().getName());  
			
		return null;
	}
	
	@Override
	public void register(StageWorker worker, String ... keys) {
		worker.setStage(this);
		
		for(String key : keys) {
			this.keyToWorkers.put(key, worker);
		}
	}

	@Override
	public void unregister(String...keys) {
		for(String key : keys) {
			this.keyToWorkers.remove(key);
		}
	}
	
	@Override
	public void unregister(StageWorker...workers) {
		List<StageWorker> workersList = Arrays.asList(workers);
		Set<String> keysToRemove = new HashSet<String>();
		
		// Keys are collected first because removing entries while iterating the entry set would
		// throw ConcurrentModificationException.
		for(Map.Entry<String, StageWorker> entry : this.keyToWorkers.entrySet()) {
			if(workersList.contains(entry.getValue())) {
				keysToRemove.add(entry.getKey());
			}
		}
		
		for(String key : keysToRemove) {
			this.keyToWorkers.remove(key);
		}
	}
		
	@Override
	public boolean canPerformConcurrently() {
		return true;
	}
}
