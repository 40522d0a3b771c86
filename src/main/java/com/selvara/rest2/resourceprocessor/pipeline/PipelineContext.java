/*
 * Runs one pass of a BasicPipeline: each stage's output becomes the next stage's input, and the
 * last output is returned. Stages are visited by index through recursion, one call per stage, each
 * getting the same context map.
 */
package com.selvara.rest2.resourceprocessor.pipeline;

import com.selvara.rest2.resourceprocessor.pipeline.stage.Stage;

import java.util.Map;

public class PipelineContext {
    private Object currentInput = null;
    private Integer stageIndex = 0;
    private BasicPipeline pipeline = null;

    public PipelineContext(BasicPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public Object execute(Object input, Map<String, Object> context)
            throws PipelineException {
        currentInput = input;
        stageIndex = 0;
        executeCurrentStage(context);
        return currentInput;
    }

    private void executeCurrentStage(Map<String, Object> context)
            throws PipelineException {
        
        // A null result from any stage ends the run early, so execute returns null.
        if (currentInput == null)
            return;

        final Stage stage = pipeline.getStage(stageIndex);
        if (stage == null)
            return;

        if (!stage.canPerformConcurrently()) {
            // Stages that refuse concurrency are locked on their class, so all instances of that
            // class run one at a time across threads.
            synchronized (stage.getClass()) {
                currentInput = stage.process(currentInput, context);
            }
        } else {
            currentInput = stage.process(currentInput, context);
        }

        stageIndex++;
        if (stageIndex < pipeline.getStageCount())
            executeCurrentStage(context);
    }

    public final Object getCurrentInput() {
        return currentInput;
    }

}
