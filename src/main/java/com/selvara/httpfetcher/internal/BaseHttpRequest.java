/*
 * Holds the client, context, request and response processor shared by synchronous and asynchronous
 * requests, and runs the request in a retry loop. A subclass's execute calls
 * makeRequestWithRetries, which calls makeRequest to execute the request and hand the response to
 * the processor. Some failures end the loop at once, and others are passed to the client's retry
 * handler. The final cause is logged and thrown wrapped in an HttpFetcherException.
 */
package com.selvara.httpfetcher.internal;

import android.util.Log;

import com.selvara.httpfetcher.HttpFetcherException;

import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Internal class, representing the HttpRequest
 */
public abstract class BaseHttpRequest {
    protected AbstractHttpClient client = null;
    protected HttpContext context = null;
    protected HttpUriRequest request = null;
    protected BaseHttpResponseProcessor responseProcessor = null;
    /**
     * Counts failed attempts passed to the retry handler. It is never reset, so later calls on the
     * same object continue the count.
     */
    private int executionCount = 0;

    protected BaseHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request, BaseHttpResponseProcessor responseProcessor) {
        this.client = client;
        this.context = context;
        this.request = request;
        this.responseProcessor = responseProcessor;
    }

    public abstract void execute();

    /**Will throw IOException if unhandled
     */
    protected void makeRequest() throws IOException {
        CloseableHttpResponse response = this.client.execute(request, context);
        responseProcessor.processResponseMessage(response);
    }

    /**Will catch any IOException and throws it as an HttpFetcherException if retries have been exhausted.
     */
    public final void makeRequestWithRetries() throws HttpFetcherException {
        boolean retry = true;
        IOException cause = null;
        HttpRequestRetryHandler retryHandler = this.client.getHttpRequestRetryHandler();
        while (retry) {
            try {
                makeRequest();
                // A processed response, whether success or error status, ends the loop without a
                // retry.
                return;
            } catch (UnknownHostException e) {
                // connection-level failures are not retried
                cause = e;
                retry = false;
            } catch (SocketException e) {
                cause = e;
                retry = false;
            } catch (ConnectTimeoutException e) {
                cause = e;
                retry = false;
            } catch (SocketTimeoutException e) {
                cause = e;
                retry = false;
            } catch (NullPointerException e) {
                // wrap the NPE in an IOException so that it enters the retry mechanism
                cause = new IOException("NPE in HttpClient" + e.getMessage());
                // The handler receives the incremented attempt number, so the first failure passes
                // 1 and the second passes 2; it returns false to stop.
                retry = retryHandler.retryRequest(cause, ++executionCount, context);
            } catch (IOException e) {
                cause = e;
                retry = retryHandler.retryRequest(cause, ++executionCount, context);
            }
        }
        String message = "Error during http fetch: " + cause;
        Log.e(this.getClass().getName(), message);
        // cause is never null here, because retry only turns false inside a catch that also sets
        // cause.
        throw new HttpFetcherException(cause);
    }
}
