/*
 * Checked exception that stages throw to abort a pipeline run; PipelineContext does not catch it,
 * so it reaches the caller of execute.
 */
package com.selvara.rest2.resourceprocessor.pipeline;

public class PipelineException extends Exception {
    private static final long serialVersionUID = 1L;

    public PipelineException() {
        super();
    }

    public PipelineException(String message, Exception e) {
        super(message, e);
    }

    public PipelineException(String message) {
        super(message);
    }

    public PipelineException(Exception e) {
        super(e);
    }
}
