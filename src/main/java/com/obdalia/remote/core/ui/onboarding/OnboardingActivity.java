/*
 * Shows the onboarding screen with the action bar hidden and records its analytics screen view.
 * The continue button is the only way forward: it opens TcuActivity in onboarding mode, passes on
 * any data URI this screen was launched with, and then closes this screen.
 */
package com.obdalia.remote.core.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.obdalia.remote.core.R;
import com.obdalia.remote.core.ui.common.BaseFullscreenActivity;
import com.obdalia.remote.core.ui.tcu.TcuActivity;
import com.obdalia.remote.core.ui.utils.AnalyticsUtils;

public class OnboardingActivity extends BaseFullscreenActivity {
    @NonNull
    public static Intent makeIntent(@NonNull Context context) {
        return new Intent(context, OnboardingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_screen);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }

        this.sendAnalyticsScreen(AnalyticsUtils.ONBOARDING_SCREEN_NAME);
        final Button continueButton = (Button) this.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra flag tells TcuActivity that it is part of onboarding.
                final Intent nextIntent = new Intent(OnboardingActivity.this, TcuActivity.class);
                nextIntent.putExtra(TcuActivity.EXTRA_ON_BOARDING, true);
                // The launching intent's data URI is forwarded. When there is no intent, null is
                // set.
                nextIntent.setData(OnboardingActivity.this.getIntent() != null ? OnboardingActivity.this.getIntent().getData() : null);
                OnboardingActivity.this.startActivity(nextIntent);
                // Finishing here takes the onboarding screen off the back stack, so Back from
                // TcuActivity does not return to it.
                OnboardingActivity.this.finish();
            }
        });
    }
}
