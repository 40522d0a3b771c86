/*
 * Stand-in for Firebase Crashlytics, a crash-reporting service that no public registry serves.
 * It keeps the members the app calls; while collection is enabled, each log line goes to
 * android.util.Log under the tag "Crashlytics", so that it shows.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private volatile boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        if (collectionEnabled) {
            android.util.Log.i("Crashlytics", message);
        }
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
