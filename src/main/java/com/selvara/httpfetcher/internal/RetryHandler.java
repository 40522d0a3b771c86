package com.selvara.httpfetcher.internal;

import java.io.IOException;

import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Retries a failed request while fewer than maxRetries retries have been made. The execution
 * count it is given is 1 at the first failure, 2 at the second, and so on.
 */
public class RetryHandler implements HttpRequestRetryHandler {

    private final int maxRetries;

    public RetryHandler(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        return executionCount <= maxRetries;
    }
}
