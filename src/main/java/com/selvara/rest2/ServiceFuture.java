/*
 * These helpers bridge an OkHttp Call to a Future. makeFuture registers a future whose doCancel
 * cancels the call, then enqueues the call with a callback that settles that future. A transport
 * failure fails it with the IOException, and an error status closes the body and fails it.
 * Otherwise the parser result goes through finish, which runs the transformer and settles with the
 * transformer's value or its exception. Every path that reaches the response closes the body
 * afterwards.
 */
package com.selvara.rest2;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Futures over OkHttp calls: a status of 400 or more fails with HttpError before the parser runs;
 * the parser runs on OkHttp's thread when it asks to, else on the main thread; the transformer
 * then runs on the main thread. Cancelling the future cancels the call.
 */
public final class ServiceFuture {

    private ServiceFuture() {
    }

    public interface Parser<R> {
        R parse(Response response) throws Exception;

        /**
         * This picks where parse runs: true means OkHttp's callback thread, false means the main
         * thread.
         */
        boolean shouldRunOnBackgroundThread();
    }

    public static class HttpError extends Exception {
        private final int code;

        public HttpError(int code) {
            super("HTTP error " + code);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static class Factory extends Future.Factory {

        /**
         * The identity transformer makes the future carry the parsed value unchanged.
         */
        public <R> Future<R> makeFuture(Call call, Parser<R> parser) {
            return makeFuture(call, parser, new Future.Transformer<R, R>() {
                @Override
                public R transform(R value) {
                    return value;
                }
            });
        }

        public <R, T> Future<T> makeFuture(final Call call, final Parser<R> parser, final Future.Transformer<R, T> transformer) {
            // The future is registered before enqueue so cancelTag can reach it while the call is
            // in flight.
            final Future<T> future = register(new Future<T>() {
                @Override
                protected void doCancel() {
                    call.cancel();
                }
            });
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    future.fail(e);
                }

                @Override
                public void onResponse(final Response response) {
                    // Any status of 400 or more, for example 404, fails the future with
                    // HttpError(404), and the parser never sees the body.
                    if (response.code() >= 400) {
                        closeQuietly(response);
                        future.fail(new HttpError(response.code()));
                    } else if (parser.shouldRunOnBackgroundThread()) {
                        try {
                            // Parsing happens here on OkHttp's thread, and only finish is posted.
                            // Because the body is closed in finally right after posting, the
                            // parsed value must not need the body to stay open.
                            final R parsed = parser.parse(response);
                            Future.post(new Runnable() {
                                @Override
                                public void run() {
                                    finish(future, transformer, parsed);
                                }
                            });
                        } catch (Exception e) {
                            future.fail(e);
                        } finally {
                            closeQuietly(response);
                        }
                    } else {
                        // The response is carried to the main thread unread; parse and close both
                        // happen there.
                        Future.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    finish(future, transformer, parser.parse(response));
                                } catch (Exception e) {
                                    future.fail(e);
                                } finally {
                                    closeQuietly(response);
                                }
                            }
                        });
                    }
                }
            });
            return future;
        }

        /**
         * A transformer exception fails the future instead of escaping into the main looper.
         */
        private static <R, T> void finish(Future<T> future, Future.Transformer<R, T> transformer, R parsed) {
            try {
                future.succeed(transformer.transform(parsed));
            } catch (Exception e) {
                future.fail(e);
            }
        }

        /**
         * Close failures are swallowed so they cannot replace the outcome already chosen.
         */
        private static void closeQuietly(Response response) {
            try {
                response.body().close();
            } catch (IOException | RuntimeException ignored) {
                // The body may already be closed by the parser.
            }
        }
    }
}
