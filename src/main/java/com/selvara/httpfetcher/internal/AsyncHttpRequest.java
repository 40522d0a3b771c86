/*
 * Runs one HTTP request on whichever thread calls run or execute, using the retry loop inherited
 * from BaseHttpRequest. Results go through an AsyncHttpResponseProcessor wrapped around the
 * caller's handler. Success or error-status responses reach the handler from makeRequest, and
 * exhausted retries reach it as a failure with no response.
 */
package com.selvara.httpfetcher.internal;

import com.selvara.httpfetcher.AsyncHttpResponseHandler;
import com.selvara.httpfetcher.HttpFetcherException;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;

/**
 * Internal class, representing the HttpRequest, done asynchronously
 */
public class AsyncHttpRequest extends BaseHttpRequest implements Runnable {
    public AsyncHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
        // The processor is created here, so the thread that constructs this request decides where
        // callbacks run: on its Looper if it has one.
        super(client, context, request, new AsyncHttpResponseProcessor(responseHandler));
    }

    public void run() {
        execute();
    }

    public void execute() {
        try {
            makeRequestWithRetries();
        } catch (HttpFetcherException e) {
            // Retries are exhausted, so there is no response and the handler receives null for it.
            this.responseProcessor.sendFailureMessage(e, null);
        }
    }

    protected void makeRequest() throws IOException {
        if(!Thread.currentThread().isInterrupted()) {
            CloseableHttpResponse response = this.client.execute(request, context);
            // Checked again after the blocking execute call, so a request interrupted while
            // waiting is dropped without any callback.
            if(!Thread.currentThread().isInterrupted()){
                responseProcessor.processResponseMessage(response);
            } else {
                // Not delivered, so its connection is released here.
                response.close();
            }
        }
    }
}
