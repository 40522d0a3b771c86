/*
 * Carries either the HTTP response that caused the failure or an underlying exception as its
 * cause; the exception constructor leaves getResponse null.
 */
package com.selvara.httpfetcher;

import cz.msebera.android.httpclient.HttpResponse;

/**
 * <p>
 * Invalid HTTP response received from a HTTP call.
 * </p>
 */
public final class HttpFetcherException extends Exception {

    private static final long serialVersionUID = 1L;

    private HttpResponse response = null;

    public HttpFetcherException(HttpResponse response) {
        this.response = response;
    }

    public HttpFetcherException(Exception baseException) {
        initCause(baseException);
    }

    public final HttpResponse getResponse() {
        return this.response;
    }

    public Integer getHttpStatusCode() {
        // Returns null instead of a code when there is no response or no status line, so callers
        // must check before unboxing.
        return this.response != null && this.response.getStatusLine() != null ? this.response.getStatusLine()
                .getStatusCode() : null;
    }
}
