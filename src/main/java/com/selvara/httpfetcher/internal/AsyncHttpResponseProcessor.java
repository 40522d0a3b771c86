/*
 * Delivers the outcome of an asynchronous request to an AsyncHttpResponseHandler by packing each
 * result into an Android Message. The Message's what code marks success or failure, and its obj is
 * an Object array. When the constructing thread has a Looper, messages are posted to a
 * ThreadHandler and handled later on that thread. Otherwise they are handled at once on the
 * sending thread. Responses with status 400 or above become failures carrying an
 * HttpResponseException.
 */
package com.selvara.httpfetcher.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selvara.httpfetcher.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpResponseException;

import java.lang.ref.WeakReference;

/**
 * Internal class, representing the Asynchronous Http Response Processor
 */
public class AsyncHttpResponseProcessor extends BaseHttpResponseProcessor {
    private AsyncHttpResponseHandler responseHandler = null;
    private Handler threadHandler = null;

    public AsyncHttpResponseProcessor(AsyncHttpResponseHandler responseHandler) {
        if(Looper.myLooper() != null) {
            // The Handler binds to the current thread's Looper, so callbacks run on the thread
            // that built this processor, not on the request thread.
            threadHandler = new ThreadHandler(this);
        }
        this.responseHandler = responseHandler;
    }

    private static final int SUCCESS_MESSAGE    = 0;
    private static final int FAILURE_MESSAGE    = 1;

    public void sendSuccessMessage(HttpResponse response){
        sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[]{ response }));
    }

    public void sendFailureMessage(Throwable ex, HttpResponse response){
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[]{ ex, response }));
    }

    protected void sendMessage(Message msg) {
        if(threadHandler != null) {
            threadHandler.sendMessage(msg);
        } else {
            // Without a Looper, the handler callback runs synchronously on the thread that sent
            // the message.
            handleMessage(msg);
        }
    }

    protected void handleMessage(Message msg) {
        Object[] response;
        switch(msg.what) {
            case SUCCESS_MESSAGE:
                response = (Object[])msg.obj;
                // The array layout matches the send methods: for success, index 0 is the response.
                // For failure, index 0 is the throwable and index 1 is the response, which may be
                // null.
                responseHandler.onSuccess((HttpResponse)response[0]);
                break;
            case FAILURE_MESSAGE:
                response = (Object[])msg.obj;
                responseHandler.onFailure((Throwable)response[0], (HttpResponse)response[1]);
                break;
        }
    }

    protected Message obtainMessage(int responseMessage, Object response) {
        Message msg;
        if(threadHandler != null){
            // A Message taken from the Handler is tied to it; without a Handler a plain Message is
            // built, since it is only handled directly and never queued.
            msg = this.threadHandler.obtainMessage(responseMessage, response);
        }else{
            msg = new Message();
            msg.what = responseMessage;
            msg.obj = response;
        }
        return msg;
    }

    public void processResponseMessage(HttpResponse response) {
        // error status codes are reported as failures
        if(response.getStatusLine().getStatusCode() >= 400) {
            // For example, status 404 goes to onFailure with HttpResponseException(404, reason
            // phrase) plus the response, while 200 or 399 goes to onSuccess.
            sendFailureMessage(new HttpResponseException(response.getStatusLine().getStatusCode(),
                                                         response.getStatusLine().getReasonPhrase()),
                                response);
        } else {
            sendSuccessMessage(response);
        }
    }

    /***
     * This handler class is a weak reference to pass incoming messages to the response handler
     */
    static class ThreadHandler extends Handler {
        /**
         * The weak reference lets the processor be collected while messages are still queued, and
         * such messages are then dropped.
         */
        private WeakReference<AsyncHttpResponseProcessor> processor = null;

        public ThreadHandler(AsyncHttpResponseProcessor processor) {
            this.processor = new WeakReference<AsyncHttpResponseProcessor>(processor);
        }

        @Override
        public void handleMessage(Message msg) {
            if(this.processor.get() != null)
                this.processor.get().handleMessage(msg);
        }
    }
}
