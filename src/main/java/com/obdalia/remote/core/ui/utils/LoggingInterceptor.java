/*
 * OkHttp interceptor that writes one info log line per request before forwarding it down the
 * chain, then one line for the response it gets back. Both lines carry the request's hashCode so
 * that interleaved calls can be paired in the log.
 */
package com.obdalia.remote.core.ui.utils;

import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import okio.Buffer;

/**
 *
 * Intercepteur <code>OkHttp</code> permettant de logguer les échanges entre l'application et l'exterieur.
 *
 */
public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Logging the request
        Log.i("HTTP", String.format(
                "Request: (%s) %s %s",
                request.hashCode(),
                request.method(),
                request.url().toString()
        ));

        // If proceed throws an IOException, no response line is logged and the exception reaches
        // the caller.
        Response response = chain.proceed(request);

        // Logging the response
        if (response.code() >= 400) {
            // Statuses of 400 or more (for example 404 or 500) are logged at error level.
            Log.e("HTTP", String.format(
                    "Response: (%s) %d, %s,",
                    request.hashCode(),
                    response.code(),
                    response.request().url().toString()
            ));
        } else {
            // Statuses below 400 (for example 200 or 302) are logged at info level.
            Log.i("HTTP", String.format(
                    "Response: (%s) %d, %s,",
                    request.hashCode(),
                    response.code(),
                    response.request().url().toString()
            ));
        }

        return response;
    }

    /**
     * Converting a <code>RequestBody</code> into a <code>String</code>.
     *
     * @param request A <code>RequestBody</code>.
     */
    private String bodyToString(final RequestBody request) {
        // A null body yields an empty string.
        if (request == null) {
            return "";
        }

        try {
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            // A failed write returns this fixed text instead of throwing.
            return "Failed to output request's body";
        }
    }
}
