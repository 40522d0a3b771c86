/*
 * Each future settles once and hands its outcome to listeners on the main looper. Succeed, fail
 * and cancel take the lock only to move the state out of PENDING through settle. Dispatch then
 * detaches the four listener lists under the lock and posts one runnable that walks them. The
 * registration methods check the same state under the same lock, so a listener is either queued
 * for that dispatch or posted on its own, never both. Factory keeps its futures weakly, so
 * cancelTag can find the pending ones with a given tag.
 */
package com.selvara.rest2;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The outcome of an asynchronous operation: it settles once, by succeed, fail or cancel, and later
 * calls are ignored. Listeners always run on the main thread: on success the response listeners
 * then the complete ones, on failure the error ones then the complete ones, on cancel the cancel
 * ones then the complete ones. A listener added after the outcome still runs, posted to the main
 * thread. Listener lists are dropped once dispatched.
 */
public class Future<T> {

    public interface OnResponseListener<T> {
        void onResponse(T response);
    }

    public interface OnErrorListener {
        void onError(Exception e);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public interface Transformer<A, B> {
        B transform(A value) throws Exception;
    }

    private enum State {PENDING, SUCCEEDED, FAILED, CANCELLED}

    /**
     * This handler is shared by every future and is built on the main looper when the class loads,
     * so every posted listener runs on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The state leaves PENDING at most once, through settle, while this object's lock is held.
     */
    private State state = State.PENDING;
    /**
     * The response and error are written under the lock right after settle wins; dispatch and the
     * late-listener posts read them.
     */
    private T response;
    private Exception error;
    /**
     * The tag is held weakly so the future does not keep it alive; isPendingWithTag compares it by
     * identity.
     */
    private WeakReference<Object> tag;

    /**
     * Dispatch sets these lists to null, but they are only touched while the state is PENDING, so
     * no null check is needed.
     */
    private List<OnResponseListener<T>> responseListeners = new ArrayList<>();
    private List<OnErrorListener> errorListeners = new ArrayList<>();
    private List<OnCancelListener> cancelListeners = new ArrayList<>();
    private List<OnCompleteListener> completeListeners = new ArrayList<>();

    public Future() {
    }

    /**
     * While pending, the listener is queued; after success, it is posted with the stored value;
     * after a failure or cancel, it is dropped and never runs.
     */
    public synchronized Future<T> onResponse(final OnResponseListener<T> listener) {
        if (state == State.PENDING) {
            responseListeners.add(listener);
        } else if (state == State.SUCCEEDED) {
            final T value = response;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(value);
                }
            });
        }
        return this;
    }

    public synchronized Future<T> onError(final OnErrorListener listener) {
        if (state == State.PENDING) {
            errorListeners.add(listener);
        } else if (state == State.FAILED) {
            final Exception value = error;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(value);
                }
            });
        }
        return this;
    }

    public synchronized Future<T> onCancel(final OnCancelListener listener) {
        if (state == State.PENDING) {
            cancelListeners.add(listener);
        } else if (state == State.CANCELLED) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancel();
                }
            });
        }
        return this;
    }

    /**
     * Complete listeners fire for every outcome, so any settled state posts this one.
     */
    public synchronized Future<T> onComplete(final OnCompleteListener listener) {
        if (state == State.PENDING) {
            completeListeners.add(listener);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete();
                }
            });
        }
        return this;
    }

    /**
     * Tags this future, so that the factory that made it can cancel it with cancelTag. The tag is
     * held weakly.
     */
    public synchronized Future<T> tag(Object tag) {
        this.tag = new WeakReference<>(tag);
        return this;
    }

    /**
     * Factory.cancelTag calls this package-private hook.
     */
    synchronized boolean isPendingWithTag(Object tag) {
        return state == State.PENDING && this.tag != null && this.tag.get() == tag;
    }

    /**
     * Only the call that wins settle stores its value; a later succeed, fail or cancel returns
     * early, so each future dispatches at most once.
     */
    public void succeed(T value) {
        synchronized (this) {
            if (!settle(State.SUCCEEDED)) {
                return;
            }
            response = value;
        }
        // Dispatch is called outside the lock; it takes the lock again to detach the lists.
        dispatch();
    }

    public void fail(Exception exception) {
        synchronized (this) {
            if (!settle(State.FAILED)) {
                return;
            }
            error = exception;
        }
        dispatch();
    }

    /**
     * Cancels a pending future: doCancel runs, then the cancel and complete listeners.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        // A future that has already settled ignores cancel.
        synchronized (this) {
            if (!settle(State.CANCELLED)) {
                return;
            }
        }
        // doCancel runs on the calling thread, outside the lock, before the listeners are posted.
        doCancel();
        dispatch();
    }

    /**
     * Stops the work behind this future. Called once, on cancel.
     */
    protected void doCancel() {
    }

    /**
     * The caller must hold the lock. A false result means the future had already settled, which
     * makes a second succeed, fail or cancel do nothing.
     */
    private boolean settle(State outcome) {
        if (state != State.PENDING) {
            return false;
        }
        state = outcome;
        return true;
    }

    /**
     * Taking the lists under the lock and nulling the fields lets the posted runnable walk them
     * without locking, because no later registration can reach them. It also frees the listeners
     * once they have been dispatched.
     */
    private void dispatch() {
        final State outcome;
        final List<OnResponseListener<T>> responses;
        final List<OnErrorListener> errors;
        final List<OnCancelListener> cancels;
        final List<OnCompleteListener> completes;
        synchronized (this) {
            outcome = state;
            responses = responseListeners;
            errors = errorListeners;
            cancels = cancelListeners;
            completes = completeListeners;
            responseListeners = null;
            errorListeners = null;
            cancelListeners = null;
            completeListeners = null;
        }
        final T value = response;
        final Exception exception = error;
        post(new Runnable() {
            @Override
            public void run() {
                if (outcome == State.SUCCEEDED) {
                    for (OnResponseListener<T> listener : responses) {
                        listener.onResponse(value);
                    }
                } else if (outcome == State.FAILED) {
                    for (OnErrorListener listener : errors) {
                        listener.onError(exception);
                    }
                } else {
                    for (OnCancelListener listener : cancels) {
                        listener.onCancel();
                    }
                }
                // Complete listeners run last, in the same runnable, after the outcome-specific
                // ones.
                for (OnCompleteListener listener : completes) {
                    listener.onComplete();
                }
            }
        });
    }

    /**
     * This is package-private so ServiceFuture can move parsed results onto the main thread.
     */
    static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Makes futures and keeps them weakly, so that the pending ones can be cancelled by tag.
     */
    public static class Factory {

        /**
         * Weak references let futures that are no longer used be collected; cancelTag prunes the
         * cleared entries. The list is guarded by its own monitor.
         */
        private final List<WeakReference<Future<?>>> futures = new ArrayList<>();

        public <T> Future<T> make() {
            return register(new Future<T>());
        }

        /**
         * The future settles before it is returned, so listeners added afterwards are posted
         * rather than queued.
         */
        public <T> Future<T> makeSuccess(T value) {
            Future<T> future = make();
            future.succeed(value);
            return future;
        }

        public <T> Future<T> makeFailure(Exception exception) {
            Future<T> future = make();
            future.fail(exception);
            return future;
        }

        /**
         * Cancels every pending future made here that is tagged with the given object.
         */
        public void cancelTag(Object tag) {
            // Matches are gathered under the list lock and cancelled after it is released, so
            // doCancel never runs while the list is held.
            List<Future<?>> tagged = new ArrayList<>();
            synchronized (futures) {
                // An explicit iterator lets cleared references be removed during the walk.
                for (Iterator<WeakReference<Future<?>>> iterator = futures.iterator(); iterator.hasNext(); ) {
                    Future<?> future = iterator.next().get();
                    if (future == null) {
                        iterator.remove();
                    } else if (future.isPendingWithTag(tag)) {
                        tagged.add(future);
                    }
                }
            }
            for (Future<?> future : tagged) {
                future.cancel(true);
            }
        }

        /**
         * This is protected so subclasses can register their own Future subclasses, as
         * ServiceFuture.Factory does with a future that cancels its call.
         */
        protected <F extends Future<?>> F register(F future) {
            synchronized (futures) {
                futures.add(new WeakReference<Future<?>>(future));
            }
            return future;
        }
    }
}
