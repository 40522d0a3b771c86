/*
 * Boots the app. The static block routes logback output to Crashlytics before any instance exists.
 * onCreate then initializes IMA, applies the flavor configuration, enables Crashlytics collection
 * and hands the application context to the entry point.
 */
package com.obdalia.remote;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obdalia.remote.core.FlavorConfiguration;
import com.obdalia.remote.core.IMA;
import com.obdalia.remote.core.IMARemoteEntryPoint;

public class IMARemoteApplication extends Application {

    static {
        CrashlyticsConfigurator.configureDefaultContext();
    }

    @Override
    final public void onCreate() {
        super.onCreate();
        IMA.init(this);
        FlavorConfiguration.configure();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        IMARemoteEntryPoint.getInstance().init(this.getApplicationContext());
    }
}
