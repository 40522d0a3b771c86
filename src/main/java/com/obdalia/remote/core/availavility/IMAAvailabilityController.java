/*
 * Checks whether a remote system is available by fetching a JSON record over HTTP and handing the
 * parsed result to listeners on the main thread. isSystemAvailable builds the URL from the
 * Configuration, enqueues one OkHttp call and returns an IMAAvailabilityCallback, to which callers
 * chain onResponse, onError, onCancel and onComplete listeners. OkHttp answers on a worker thread,
 * where the callback parses the body and stores the result in the controller's lastSystemInfo
 * before posting listener runs to the main looper. The controller's requestCall and lastSystemInfo
 * are shared with the callback, which reads them to decide whether the request is done. The
 * controller's own complete listener is registered first and resets the controller, so a later
 * isSystemAvailable starts a fresh request.
 */
package com.obdalia.remote.core.availavility;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.obdalia.remote.core.service.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMAAvailabilityController {
    @NonNull
    private final Context context;
    @NonNull
    private final Configuration configuration;

    /**
     * The pending OkHttp call, or null when none is pending; the callback's isDone also reads it.
     */
    private Call requestCall;
    /**
     * Non-null while a request runs, so isSystemAvailable hands this back instead of starting a
     * second request.
     */
    private IMAAvailabilityCallback availabilityCallback;
    /**
     * Parsed result of the latest successful response; it is null while a request is pending or
     * after an error, and isDone relies on that.
     */
    private IMASystemInfo lastSystemInfo;

    public IMAAvailabilityController(@NonNull Context context) {
        super();

        this.context = context;
        // The configuration object is fetched once here and reused for every request this
        // controller builds.
        this.configuration = Configuration.getCurrent();
    }

    /**
     * Callers that arrive while a request runs all get the same callback and add their own
     * listeners to it, so they share one HTTP call.
     */
    @NonNull
    public final IMAAvailabilityCallback isSystemAvailable() {
        if (availabilityCallback != null)
            return availabilityCallback;

        // A new client is built for each request.
        OkHttpClient client = new OkHttpClient();
        // The configured path is appended as already encoded, and the empty segment ends the URL
        // with a slash.
        Uri.Builder uriBuilder = configuration.getAvailabilityHostName().buildUpon().
                appendEncodedPath(configuration.getAvailabilityPath()).
                appendPath("");

        Request request = new Request.Builder().url(uriBuilder.build().toString()).build();
        // The call and a cleared result make the new callback pending before its first listener.
        requestCall = client.newCall(request);
        lastSystemInfo = null;

        // Being added before any caller's listener, this one runs first and frees the controller
        // once the request finishes, fails or is canceled.
        availabilityCallback = new IMAAvailabilityCallback().onComplete(new OnCompleteListener() {
            @Override
            public void onComplete() {
                availabilityCallback = null;
                requestCall = null;
            }
        });

        // The call is enqueued only after availabilityCallback is stored, so a response cannot
        // arrive before the field is set.
        requestCall.enqueue(availabilityCallback.callback);

        return availabilityCallback;
    }

    /**
     * requestCall is nulled before the callback's cancel, so isDone already reports true when its
     * posted runnable clears the listeners; the controller's complete listener then clears
     * availabilityCallback on the main thread.
     */
    public void cancel() {
        if (requestCall != null) {
            requestCall.cancel();
            requestCall = null;
        }
        if (availabilityCallback != null) {
            availabilityCallback.cancel();
        }
    }

    public interface OnCompleteListener {
        public void onComplete();
    }

    public interface OnErrorListener {
        public void onError(@NonNull Exception e);
    }

    public interface OnCancelListener {
        public void onCancel();
    }

    public interface OnResponseListener {
        public void onResponse(IMASystemInfo systemInfo);
    }

    /**
     * Holds the listener lists of one request and hands its callback field to OkHttp. Listeners
     * added before the request ends are queued and later run in the order they were added;
     * listeners added after it ends are posted at once with the stored outcome. After every
     * outcome the lists are cleared.
     */
    public class IMAAvailabilityCallback {
        private List<OnResponseListener> responseListeners = new ArrayList<>();
        private List<OnErrorListener> errorListeners = new ArrayList<>();
        private List<OnCancelListener> cancelListeners = new ArrayList<>();
        private List<OnCompleteListener> completeListeners = new ArrayList<>();
        /**
         * Set on a network, HTTP or parse failure; isDone treats a non-null value as finished, and
         * onError listeners added late receive it.
         */
        private Exception exception = null;
        /**
         * Every listener call is posted here, so listeners run on the main thread and never on
         * OkHttp's worker thread.
         */
        final Handler mainHandler = new Handler(IMAAvailabilityController.this.context.getMainLooper());

        final Callback callback = new Callback() {
            // The error is stored before posting, so isDone is already true when clearListeners
            // runs; error listeners go first, then complete listeners.
            @Override
            public void onFailure(Call call, IOException e) {
                exception = e;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnErrorListener listener : errorListeners) {
                            listener.onError(e);
                        }
                        //onComplete
                        for (OnCompleteListener listener : completeListeners) {
                            listener.onComplete();
                        }
                        //clear all
                        IMAAvailabilityCallback.this.clearListeners();
                    }
                });
            }

            // Runs on an OkHttp worker thread, so parsing happens off the main thread and only the
            // listener calls are posted.
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Any status outside the 2xx range is reported as an error.
                if(response.code()/100 != 2){
                    // For example, 503 gives 503 / 100 = 5, so the body is closed unread and an
                    // error is dispatched; 204 gives 2 and goes on to parsing.
                    response.close();
                    dispatchException(new Exception(String.format(Locale.getDefault(), "HttpError code %d on URL: %s", response.code(), response.request().toString())));
                    return;
                }

                final String json = response.body().string();
                try {
                    // Expects an array whose first element holds a "fields" object; for example
                    // [{"fields":{"available":true}}] yields available true and three empty
                    // strings. An empty array, a missing "fields" or a missing "available" throws
                    // JSONException, while the three text keys fall back to "".
                    JSONObject record = new JSONArray(json).getJSONObject(0);
                    JSONObject fields = record.getJSONObject("fields");

                    // Written on the worker thread before the post, so the posted runnable and
                    // isDone both see the result.
                    IMAAvailabilityController.this.lastSystemInfo = new IMASystemInfo(
                            fields.getBoolean("available"),
                            fields.optString("update_time", ""),
                            fields.optString("scheduled_maintenance_info", ""),
                            fields.optString("current_unavailability_reason", "")
                    );
                }
                catch (JSONException jsonException) {
                    // A parse failure is reported as an error, and no response listener is called.
                    dispatchException(jsonException);
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            //onResponse
                            for (OnResponseListener listener : responseListeners) {
                                // Every queued listener receives the same IMASystemInfo instance.
                                listener.onResponse(lastSystemInfo);
                            }
                        } else {
                            lastSystemInfo = null;
                            //onError
                            for (OnErrorListener listener : errorListeners) {
                                listener.onError(new Exception(String.format(Locale.getDefault(), "HttpError code %d on URL: %s", response.code(), response.request().toString())));
                            }
                        }
                        //onComplete
                        for (OnCompleteListener listener : completeListeners) {
                            listener.onComplete();
                        }
                        //clear all
                        IMAAvailabilityCallback.this.clearListeners();
                    }
                });
            }
        };

        /**
         * Shared by HTTP status and parse failures: on the main thread it clears lastSystemInfo,
         * calls error listeners, then complete listeners, then empties the lists.
         */
        private void dispatchException(final Exception e) {
            // Stored, as in onFailure, for onError listeners added later.
            exception = e;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    IMAAvailabilityController.this.lastSystemInfo = null;
                    //onError
                    for (OnErrorListener listener : errorListeners) {
                        listener.onError(e);
                    }
                    //onComplete
                    for (OnCompleteListener listener : completeListeners) {
                        listener.onComplete();
                    }
                    //clear all
                    IMAAvailabilityCallback.this.clearListeners();
                }
            });
        }

        // Public methods called by the user to get the state response.

        // The request is done once it has no call, was canceled, answered or failed.
        private boolean isDone() {
            // Combines the controller's shared fields with this callback's own exception; for
            // example a failed request has exception set and reports true while lastSystemInfo is
            // still null.
            return requestCall == null || requestCall.isCanceled() || lastSystemInfo != null || exception != null;
        }

        // If already done, the listener is called on the main thread with the last system info, if any.
        @NonNull
        public synchronized IMAAvailabilityCallback onResponse(final OnResponseListener responseListener) {
            // Once a response has set lastSystemInfo, a new listener is posted with it; after an
            // error the posted runnable does nothing.
            if (isDone()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lastSystemInfo != null) {
                            responseListener.onResponse(lastSystemInfo);
                        }
                    }
                });
            } else {
                responseListeners.add(responseListener);
            }

            return this;
        }

        // If already done, the listener is called on the main thread with the stored error, if any.
        @NonNull
        public synchronized IMAAvailabilityCallback onError(final OnErrorListener errorListener) {
            // After a successful response exception is null, so the posted runnable does nothing.
            if (isDone()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exception != null) {
                            errorListener.onError(exception);
                        }
                    }
                });
            } else {
                errorListeners.add(errorListener);
            }

            return this;
        }

        // Called when the user canceled this state.
        // If already done, the listener is called on the main thread when the call was canceled.
        @NonNull
        public synchronized IMAAvailabilityCallback onCancel(final OnCancelListener cancelListener) {
            if (isDone()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requestCall != null && requestCall.isCanceled()) {
                            cancelListener.onCancel();
                        }
                    }
                });
            } else {
                cancelListeners.add(cancelListener);
            }

            return this;
        }

        // If called when the transaction is already done, the listener is called on the main thread.
        @NonNull
        public synchronized IMAAvailabilityCallback onComplete(final OnCompleteListener completeListener) {
            if (isDone()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        completeListener.onComplete();
                    }
                });
            } else {
                completeListeners.add(completeListener);
            }

            return this;
        }

        // Only called when the state is done. Remove all references to the listeners.
        synchronized void clearListeners() {
            // Stops the lists of a pending request from being emptied, which would leave those
            // listeners never called.
            if (!isDone()) {
                throw new IllegalStateException("Can't clear listeners if not in state done");
            }

            responseListeners.clear();
            completeListeners.clear();
            errorListeners.clear();
            cancelListeners.clear();
        }

        // Notifies the cancel and complete listeners on the main thread.
        private synchronized void cancel() {
            // Only cancel and complete listeners run here, so complete listeners fire on every
            // outcome: response, error or cancel.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnCancelListener listener : cancelListeners) {
                        listener.onCancel();
                    }
                    // onComplete if the state is canceled.
                    for (OnCompleteListener listener : completeListeners) {
                        listener.onComplete();
                    }
                    //clear all
                    IMAAvailabilityCallback.this.clearListeners();
                }
            });
        }
    }

    /**
     * Immutable snapshot of one availability record; as an inner class, each instance keeps a
     * reference to its controller.
     */
    public class IMASystemInfo {
        /**
         * Comes from the required "available" key, so it is non-null when built by the parser
         * above.
         */
        public final Boolean available;
        /**
         * Raw text of "update_time", or "" when the key is absent.
         */
        public final String updateDate;
        public final String scheduledMaintenanceInfo;
        public final String currentUnavailabilityReason;

        IMASystemInfo(Boolean available, String updateDate, String scheduledMaintenanceInfo,
                      String currentUnavailabilityReason) {
            this.available = available;
            this.updateDate = updateDate;
            this.scheduledMaintenanceInfo = scheduledMaintenanceInfo;
            this.currentUnavailabilityReason = currentUnavailabilityReason;
        }
    }
}
