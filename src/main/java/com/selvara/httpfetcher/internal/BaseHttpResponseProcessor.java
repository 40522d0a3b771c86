package com.selvara.httpfetcher.internal;

import cz.msebera.android.httpclient.HttpResponse;

/**
 * Internal class, representing the Base Http Response Processor
 */
public abstract class BaseHttpResponseProcessor {
    /**
     * Requests classify raw responses through processResponseMessage and report outcomes through
     * the two send methods.
     */
    public abstract void sendSuccessMessage(HttpResponse response);
    public abstract void sendFailureMessage(Throwable ex, HttpResponse response);
    public abstract void processResponseMessage(HttpResponse response);
}
