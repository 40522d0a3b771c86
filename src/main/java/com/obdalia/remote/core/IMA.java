package com.obdalia.remote.core;

import android.content.Context;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container for accessible static methods
 * You must first call the `init` method
 */
public class IMA {

    /**
     * Set once. Later init calls are ignored, even with a different context.
     */
    private static boolean didInit;
    /**
     * Weak, so getContext throws once the context is collected. Only a context that lives for the
     * whole process keeps working.
     */
    private static WeakReference<Context> contextRef;

    /**
     * incremental callbacks to handle several components configuration (e.g. rest2, social, commons)
     * using a single REST2 entry point.
     */
    public interface OnInitHandler {
        /**
         * Perform as much configuration as possible at this point.
         * As the method will be called on the application's thread (usually the UI thread)
         * it must not perform network, db or other blocking work
         */
        void configure(Context context);
    }

    /**
     * Holds handlers only until init. Every access here is also inside a synchronized static
     * method.
     */
    private static final List<OnInitHandler> handlers = Collections.synchronizedList(new ArrayList<OnInitHandler>());

    /**
     * Initialize using the application context
     */
    public synchronized static void init(@NonNull Context context) {
        if (!didInit) {
            // Checked at runtime because @NonNull is not enforced.
            if (context == null)
                throw new IllegalArgumentException("non null context expected");

            contextRef = new WeakReference<Context>(context);

            // Must be set before onInit(), which calls getContext() and would throw otherwise.
            didInit = true;
            onInit();
        }
    }

    /**
     * @return the registered context. This must be the application context. If not, the library leaks.
     */
    @NonNull
    public synchronized static Context getContext() {
        if (! didInit)
            throw new IllegalStateException("You did not initialized Rest2 properly");
        Context context = contextRef.get(); // we're not sure the weak reference has not vanished
        if (context == null)
            throw new IllegalStateException("Context vanished. Did you register the application context ?");

        return context;
    }

    /**
     * Must <b>not</b> be called from an async callback.
     * Will run the callback immediately if the library was already initialized
     * Will execute the callback on application's thread (mostly the UI thread)
     */
    public synchronized static void onInit(@NonNull OnInitHandler handler) {
        if (didInit) {
            // After init the handler runs at once on the caller's thread and is never stored.
            handler.configure(getContext());
        } else {
            handlers.add(handler);
        }
    }

    private static void onInit() {
        Context context = getContext();
        for (OnInitHandler handler : handlers) {
            handler.configure(context);
        }

        // A handler registering another handler here sees didInit true and runs it at once, so the
        // list is not changed during iteration.
        handlers.clear(); // no need to keep those handlers once they're executed
    }
}
