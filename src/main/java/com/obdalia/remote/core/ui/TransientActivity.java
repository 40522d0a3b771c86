/*
 * Splash screen that, one second after becoming visible, makes sure the IMAService singleton is
 * bootstrapped and then forwards to onboarding or home. If the service is already ready it goes
 * straight to home. Otherwise it bootstraps asynchronously and routes on the future's response, or
 * on error shows a snackbar whose retry action repeats the same bootstrap. Both exits pass on this
 * intent's data URI and finish the splash.
 */
package com.obdalia.remote.core.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.obdalia.remote.core.R;
import com.obdalia.remote.core.service.IMADocument;
import com.obdalia.remote.core.service.IMAService;
import com.obdalia.remote.core.ui.home.HomeActivity;
import com.obdalia.remote.core.ui.onboarding.OnboardingActivity;
import com.obdalia.remote.core.ui.utils.NetworkUtils;
import com.obdalia.remote.core.ui.utils.OSUtils;
import com.selvara.logutils.Log;
import com.selvara.rest2.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransientActivity extends AppCompatActivity
{
    private final static Logger logger = LoggerFactory.getLogger(TransientActivity.class);

    /**
     * Delay in milliseconds between onStart and the bootstrap call.
     */
    private static final int SPLASH_TIME = 1000;
    private View parentLayout;
    private TextView loadingTextView;
    /**
     * Created with the looper of the constructing thread, which for an activity is the main
     * thread, so the delayed bootstrap and its view updates run there.
     */
    private final Handler splashHandler = new Handler();

    public static Intent makeIntent(@NonNull Context context)
    {
        return new Intent(context, TransientActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from Lollipop. Together with the layout flags, it lets the
        // layout draw behind a transparent status bar.
        if (OSUtils.hasLollipop())
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_transient);

        parentLayout = findViewById(R.id.contentLayout);
        // This text view shows the connection status while the bootstrap runs.
        loadingTextView = (TextView) findViewById(R.id.onboarding_text_view);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on the main thread 1000 ms after onStart. onStop drops a run not yet started, so
        // returning to this screen schedules one bootstrap only.
        splashHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                bootstrap();
            }
        }, SPLASH_TIME);
    }

    @Override
    protected void onStop()
    {
        // A null token matches every callback and message queued on this handler, not just the
        // bootstrap runnable.
        splashHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    private void launchOnBoarding()
    {
        Log.i(getClass().getName(), "not logged in, open onboarding activity");
        final Intent intent = OnboardingActivity.makeIntent(this);
        // Copies the incoming intent's data URI so the next screen receives it unchanged.
        intent.setData(getIntent().getData());
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back from the next screen
        // does not return here.
        finish();
    }

    private void launchHomeActivity(@NonNull IMADocument document)
    {
        final Intent intent = HomeActivity.makeIntent(this, document);
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }

    private void bootstrap()
    {
        loadingTextView.setText(R.string.connecting_to_system);
        // A ready service skips the network step entirely and reuses the document it already
        // holds.
        if (!IMAService.getInstance().isReady())
        {
            IMAService.getInstance().bootstrap(this).onComplete(new Future.OnCompleteListener()
            {
                @Override
                public void onComplete()
                {
                    // Clears the connecting text when the future reports completion.
                    loadingTextView.setText("");
                }
            })
                    .onResponse(new Future.OnResponseListener<IMAService.BootstrapState>()
                    {
                        @Override
                        public void onResponse(IMAService.BootstrapState state)
                        {
                            // Only the Welcome state leads to onboarding; every other state opens
                            // home with the document the service holds after bootstrapping.
                            if (state == IMAService.BootstrapState.Welcome) launchOnBoarding();
                            else launchHomeActivity(IMAService.getInstance().getDocument());
                        }
                    })
                    .onError(new Future.OnErrorListener()
                    {
                        @Override
                        public void onError(Exception ex)
                        {
                            Log.e(getClass().getName(), "bootstrap failed: " + ex);

                            final Snackbar snackbar;
                            // The message depends on reachability: with no network the
                            // no-reachability text is shown, otherwise the generic bootstrap
                            // failure. Both retry actions call bootstrap again, which re-checks
                            // isReady.
                            if (!NetworkUtils.isReachable(TransientActivity.this))
                            {
                                // LENGTH_INDEFINITE keeps the snackbar on screen until the user
                                // taps retry or it is dismissed.
                                snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.no_reachability_text, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        bootstrap();
                                    }
                                });
                            }
                            else
                            {
                                snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.bootstrap_failed, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        bootstrap();
                                    }
                                });
                            }

                            // Finds the snackbar's own message view by the material library's
                            // snackbar_text id so it can be restyled. setTextSize(17) is in scaled
                            // pixels.
                            final TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            snackbarTextView.setTextColor(ContextCompat.getColor(TransientActivity.this, R.color.White));
                            snackbarTextView.setTextSize(17);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(TransientActivity.this, R.color.ima_blue_color));
                            snackbar.setActionTextColor(ContextCompat.getColor(TransientActivity.this, R.color.ima_state_active_partial));
                            snackbar.show();
                        }
                    });
        }
        else
        {
            launchHomeActivity(IMAService.getInstance().getDocument());
        }
    }
}
