/*
 * Lazily created singleton that holds the application context given to init and initializes the
 * log utility with it.
 */
package com.obdalia.remote.core;

import android.content.Context;

import com.selvara.logutils.Log;

/**
 * Application context holder
 * Allow you to access application context anywhere in your application
 */
@SuppressWarnings("unused")
public class IMARemoteEntryPoint {

    private Context context = null;

    private IMARemoteEntryPoint() {
    }

    public static IMARemoteEntryPoint getInstance() {
        // The holder class is only loaded on the first call, so the instance is created then,
        // once.
        return SingletonHolder.instance;
    }

    public Context getContext() {
        // Null until init has been called.
        return this.context;
    }

    public final void init(final Context context) {
        this.context = context;

        Log.initialize(context);
    }

    private static class SingletonHolder {
        private static final IMARemoteEntryPoint instance = new IMARemoteEntryPoint();
    }
}
