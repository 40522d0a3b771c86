/*
 * Contract for an ordered, tag-addressable list of stages and for running an input through them
 * with a shared context map; BasicPipeline implements it.
 */
package com.selvara.rest2.resourceprocessor.pipeline;

import com.selvara.rest2.resourceprocessor.pipeline.stage.Stage;

import java.util.Map;

public interface Pipeline {
    public void add(Stage stage, String tag);

    public void add(Stage... stages);

    public Stage getStage(int index);

    public Stage getStage(String tag);
    
    public int getStageCount();

    public Object execute(Object input, Map<String, Object> context)
            throws PipelineException;
}
