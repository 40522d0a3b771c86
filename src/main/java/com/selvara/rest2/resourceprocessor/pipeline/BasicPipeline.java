/*
 * Keeps an ordered list of stages plus an index of the tagged ones. Each execute call runs the
 * stages in list order through a fresh PipelineContext, so separate runs share no progress state.
 */
package com.selvara.rest2.resourceprocessor.pipeline;

import com.selvara.rest2.resourceprocessor.pipeline.stage.Stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicPipeline implements Pipeline {

    private final List<Stage> registeredStages = new ArrayList<Stage>();
    private final Map<String, Stage> tagToStages = new HashMap<String, Stage>();

    @Override
    public void add(Stage stage, String tag) {
        if (tag != null) {
            final Stage currentStage = tagToStages.get(tag);
            // Re-adding a known tag swaps the new stage into the old one's position instead of
            // appending; replaceAll changes every list entry equal to the old stage.
            if (currentStage != null)
                Collections.replaceAll(registeredStages, currentStage, stage);
            else
                registeredStages.add(stage);
            tagToStages.put(tag, stage);
        } else
            registeredStages.add(stage);
    }

    @Override
    public void add(Stage... stages) {
        for (Stage stage : stages)
            add(stage, null);
    }

    @Override
    public Stage getStage(int index) {
        return registeredStages.get(index);
    }

    @Override
    public Stage getStage(String tag) {
        return tagToStages.get(tag);
    }

    @Override
    public int getStageCount() {
        return registeredStages.size();
    }

    @Override
    public Object execute(Object input, Map<String, Object> context)
            throws PipelineException {
        return new PipelineContext(this).execute(input, context);
    }

}
