/*
 * Wraps fetch failures, such as a missing file or asset, in the pipeline's own checked exception,
 * so they pass through process methods that declare PipelineException.
 */
package com.selvara.rest2.resourceprocessor.fetcher;

import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;

/**
 * Exception specific to the handling of data fetching
 */
public class FetcherStageException extends PipelineException {

    private static final long serialVersionUID = 1L;

    public FetcherStageException(Exception cause) {
        super(cause);
    }

    public FetcherStageException(String msg, Exception cause) {
        super(msg, cause);
    }

    public FetcherStageException(String msg) {
        super(msg);
    }

}
