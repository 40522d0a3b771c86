package com.selvara.httpfetcher;

import cz.msebera.android.httpclient.HttpResponse;

/**
 * Interface for receiving asynchronous response to an HTTP request. You should implement this
 * interface with a callback to be notified when a request completes.
 */
public interface AsyncHttpResponseHandler {
    /**
     * Callbacks run on the fetcher's pool thread, so view changes must be posted to the UI thread.
     */
    void onSuccess(HttpResponse response);

    void onFailure(Throwable throwable, HttpResponse response);
}
