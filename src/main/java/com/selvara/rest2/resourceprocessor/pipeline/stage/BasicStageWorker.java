/*
 * Base worker that holds its stage through a weak reference, so the worker never keeps its stage
 * alive.
 */
package com.selvara.rest2.resourceprocessor.pipeline.stage;

import java.lang.ref.WeakReference;

public abstract class BasicStageWorker implements StageWorker
{
    private WeakReference<Stage> stage = null;
	
	public final Stage getStage() {
		// Null before setStage is called or once the stage has been collected.
		return this.stage != null ? this.stage.get() : null;
	}

	@Override
	public final void setStage(Stage stage) {
		this.stage = new WeakReference<Stage>(stage);
	}
	
	protected void preflightCheck() {
	}
}
