/*
 * Contract for a unit of work that a stage runs; setStage links the worker back to its stage.
 */
package com.selvara.rest2.resourceprocessor.pipeline.stage;

import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;

import java.util.Map;

public interface StageWorker {
	Object process(Object input, Map<String, Object> context) throws PipelineException; 
	void setStage(Stage stage);
}
