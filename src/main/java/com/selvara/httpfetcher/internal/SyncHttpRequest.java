/*
 * Runs a request on the calling thread and keeps its outcome in fields instead of calling back. An
 * anonymous processor routes every result to onSuccess or onFailure, which record the response and
 * any HttpFetcherException. executeSync then throws that exception or returns the response.
 */
package com.selvara.httpfetcher.internal;

import com.selvara.httpfetcher.HttpFetcherException;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Internal class, representing the HttpRequest, done synchronously
 */
public final class SyncHttpRequest extends BaseHttpRequest {
    private HttpResponse httpResponse = null;
    private HttpFetcherException exception = null;

    public SyncHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request) {
        super(client, context, request, null);
        // The processor is assigned after super because it refers to this object's onSuccess and
        // onFailure, so super receives null.
        this.responseProcessor = new BaseHttpResponseProcessor() {
            @Override
            public void processResponseMessage(HttpResponse response) {
                // error status codes are reported as failures
                if(response.getStatusLine().getStatusCode() >= 400) {
                    onFailure(new HttpResponseException(response.getStatusLine().getStatusCode(),
                            response.getStatusLine().getReasonPhrase()),
                            response);
                } else {
                    onSuccess(response);
                }
            }

            @Override
            public void sendSuccessMessage(HttpResponse response) {
                onSuccess(response);
            }

            @Override
            public void sendFailureMessage(Throwable ex, HttpResponse response) {
                onFailure(ex, response);
            }
        };
    }

    @Override
    public final void execute() {
        // Clearing both fields first keeps the results of an earlier execution out of this one.
        this.httpResponse = null;
        this.exception = null;

        try {
            makeRequestWithRetries();
        } catch (HttpFetcherException e) {
            // Exhausted retries are recorded as the exception, and httpResponse is set to null.
            this.responseProcessor.sendFailureMessage(e, null);
        }
    }

    public final HttpResponse executeSync() throws HttpFetcherException {
        execute();
        if(exception != null) {
            throw exception;
        }
        return httpResponse;
    }

    public final HttpResponse getHttpResponse() {
        return httpResponse;
    }

    public final Exception getException() {
        return exception;
    }

    public final void onSuccess(HttpResponse response) {
        this.httpResponse = response;
    }

    public final void onFailure(Throwable error, HttpResponse response) {
        this.httpResponse = response;
        // Runtime exceptions and errors are rethrown rather than stored, so they propagate to
        // whoever called onFailure.
        if (error instanceof RuntimeException) {
            throw (RuntimeException)error;
        }
        else if (error instanceof Error) {
            throw (Error)error;
        }
        else if( !(error instanceof HttpFetcherException) ) {
            // For example, a 404 arrives as an HttpResponseException and is wrapped in an
            // HttpFetcherException built from the response, with the original kept as its cause.
            exception = new HttpFetcherException(response);
            exception.initCause(error);
        } else {
            exception = (HttpFetcherException)error;
        }
    }
}
