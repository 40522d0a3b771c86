/*
 * Full-screen host for the settings_screen layout that reports the settings screen to analytics
 * each time the activity is created.
 */
package com.obdalia.remote.core.ui.settings;

import android.os.Bundle;

import com.obdalia.remote.core.R;
import com.obdalia.remote.core.ui.common.BaseFullscreenActivity;
import com.obdalia.remote.core.ui.utils.AnalyticsUtils;

public class SettingsActivity extends BaseFullscreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);

        sendAnalyticsScreen(AnalyticsUtils.SETTINGS_SCREEN_NAME);
    }

}
