/*
 * Acts as the main screen after login: a settings fragment sits in a left drawer and a delegations
 * list fills the content area, both bound to one document. onCreate sends a logged-out user to
 * onboarding, restores or creates the document and fragments, and wires the drawer. On a first
 * launch it also forwards a token extra to the panel details screen, or a data URI's host to the
 * redeem screen. Each onStart checks availability; when the system is up or the check fails,
 * displayUserLoggedUI opens the terms screen for a user who has not accepted them.
 * onActivityResult saves an acceptance locally and sends it to the server, while
 * tcuAcceptedInProgress keeps the terms screen from opening twice.
 */
package com.obdalia.remote.core.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.obdalia.remote.core.AssertUtils;
import com.obdalia.remote.core.R;
import com.obdalia.remote.core.availavility.IMAAvailabilityController;
import com.obdalia.remote.core.model.User;
import com.obdalia.remote.core.model.UserForm;
import com.obdalia.remote.core.service.IMADocument;
import com.obdalia.remote.core.service.IMAService;
import com.obdalia.remote.core.ui.common.BaseActivity;
import com.obdalia.remote.core.ui.delegation.DelegationsListFragment;
import com.obdalia.remote.core.ui.delegation.redeem.DelegationRedeemActivity;
import com.obdalia.remote.core.ui.onboarding.OnboardingActivity;
import com.obdalia.remote.core.ui.panel.PanelDetailsActivity;
import com.obdalia.remote.core.ui.settings.SettingsFragment;
import com.obdalia.remote.core.ui.tcu.TcuActivity;
import com.obdalia.remote.core.ui.utils.AnalyticsUtils;
import com.selvara.logutils.Log;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.rest2.Future;

/**
 * The HomeActivity is the one which directs the user.
 * It checks the availability of the system and whether the TCU has been accepted.
 * When launched with a delegation token or a deeplink, it opens the panel details or the redeem screen.
 */
public class HomeActivity extends BaseActivity {

    /**
     * This key differs from the redeem screen's token key, so the two extras never collide.
     */
    private static final String EXTRA_DELEGATION_TOKEN = "HomeActivity.EXTRA_DELEGATION_TOKEN";

    private static final String EXTRA_DOCUMENT = "document";

    /**
     * Matched in onActivityResult to recognise the result of the terms screen.
     */
    private static final int REQUEST_CODE_ACCEPT_TCU = 1;

    private ProgressBar progressBar = null;

    private ActionBarDrawerToggle drawerToggle = null;

    private ManagedObjectContext moc = null;

    private DelegationsListFragment listDelegationsFragment = null;

    private SettingsFragment settingsFragment = null;

    /**
     * onCreate replaces this initial controller with a new one, and onStop cancels whichever
     * controller is current.
     */
    private IMAAvailabilityController imaAvailabilityController = new IMAAvailabilityController(this);

    /**
     * Set when the terms screen is started. It is cleared when that screen returns without
     * acceptance or when the server update completes, so repeated availability checks do not stack
     * terms screens.
     */
    private boolean tcuAcceptedInProgress = false;
    
    private IMADocument document;


    /**
     * A null token adds no extra, so hasExtra is false in onCreate and the panel details redirect
     * is skipped, just as with the two-argument overload.
     */
    public static Intent makeIntent(final Context context, final IMADocument document, final String delegationToken) {
        final Intent result = new Intent(context, HomeActivity.class);
        result.putExtra(EXTRA_DOCUMENT, document);
        if (delegationToken != null) {
            result.putExtra(EXTRA_DELEGATION_TOKEN, delegationToken);
        }
        return result;
    }


    public static Intent makeIntent(final Context context, final IMADocument document) {
        final Intent result = new Intent(context, HomeActivity.class);
        result.putExtra(EXTRA_DOCUMENT, document);
        return result;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAnalyticsScreen(AnalyticsUtils.HOME_SCREEN_NAME);

        // Calling finish() inside onCreate takes the activity to onDestroy without onStart, so
        // checkAvailability does not run on the unset progress bar.
        if (!IMAService.getInstance().isReady()) {
            // user not logged in, open onboarding activity
            Log.i(getClass().getName(), "not logged in, open onboarding activity");
            Intent intent = new Intent(this, OnboardingActivity.class);
            this.startActivity(intent);
            this.finish();
            return;
        }

        // After recreation the fragment manager has already re-added both fragments, so they are
        // found by container id; creating new ones here would add duplicates.
        if (savedInstanceState != null) {
            this.document = savedInstanceState.getParcelable(EXTRA_DOCUMENT);
            AssertUtils.precondition(this.document != null, "document should not be null on restoration");
            this.settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentById(R.id.left_drawer);
            this.listDelegationsFragment = (DelegationsListFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
        } else {
            this.document = this.getIntent().getParcelableExtra(EXTRA_DOCUMENT);
            AssertUtils.precondition(this.document != null, "document should not be null on restoration");
            this.settingsFragment = new SettingsFragment();
            // commit() only schedules the transaction, so the left_drawer and content_frame
            // containers from home_screen, set below, exist by the time it runs.
            final FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.left_drawer, this.settingsFragment, "settingsFragment");
            this.listDelegationsFragment = DelegationsListFragment.newInstance(this.document);
            fragmentTransaction.add(R.id.content_frame, this.listDelegationsFragment, "list");
            fragmentTransaction.commit();
        }

        // Replaces the controller built by the field initializer.
        this.imaAvailabilityController = new IMAAvailabilityController(this);

        setContentView(R.layout.home_screen);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // A transparent drawable as the icon hides the app icon while the home button stays
        // enabled for the drawer toggle.
        getSupportActionBar().setIcon(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));

        setTitle(getResources().getString(R.string.list_delegations_title));

        this.progressBar = (ProgressBar)findViewById(R.id.home_activity_progress_bar);

        final DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Closing the drawer restores the list title, resets the settings fragment's values,
        // reloads the delegations list, rebuilds the options menu and hides the keyboard. Opening
        // it switches to the settings title.
        this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View drawerView) {
                setTitle(getResources().getString(R.string.list_delegations_title));
                if (settingsFragment != null) {
                    settingsFragment.resetValues();
                }
                if (listDelegationsFragment != null) {
                    listDelegationsFragment.reloadData();
                }
                ActivityCompat.invalidateOptionsMenu(HomeActivity.this);
                hideKeyboard();
            }


            public void onDrawerOpened(View drawerView) {
                setTitle(getResources().getString(R.string.settings_title));
                ActivityCompat.invalidateOptionsMenu(HomeActivity.this);
            }
        };

        drawerLayout.addDrawerListener(this.drawerToggle);

        // if the app was launched through a panel deeplink; a recreated screen has opened it already
        if (savedInstanceState == null && this.getIntent() != null && this.getIntent().hasExtra(EXTRA_DELEGATION_TOKEN)) {
            String delegationToken = getIntent().getStringExtra(EXTRA_DELEGATION_TOKEN);
            this.startActivity(PanelDetailsActivity.makeIntent(this, this.document, delegationToken));
            return;
        }

        // if the app was launched through a redeem deeplink
        if (savedInstanceState == null && this.getIntent() != null && this.getIntent().getData() != null) {
            // The host of the data URI is passed as the token, the same rule the redeem screen
            // applies itself when it has no token extra.
            this.startActivity(DelegationRedeemActivity.makeIntent(this, this.document, this.getIntent().getData().getHost()));
            return;
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The document is the only state restored in onCreate; the fragments are recovered from
        // the fragment manager.
        outState.putParcelable(EXTRA_DOCUMENT, this.document);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including returns from the terms screen or a child screen, so a
        // retry happens each time the screen comes back.
        this.checkAvailability();
    }


    @Override
    public void onStop() {
        // Paired with onStart: the check started there is cancelled when the screen stops.
        if (this.imaAvailabilityController != null) {
            this.imaAvailabilityController.cancel();
        }
        super.onStop();
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle consumes the home button to open or close the drawer before the menu is
        // handled.
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Also sets the support action bar's title, which the drawer callbacks change through this
        // method.
        getSupportActionBar().setTitle(title);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.drawerToggle != null) {
            // drawerToggle stays null when onCreate returned early for a logged-out user, hence
            // the check here and in onConfigurationChanged.
            this.drawerToggle.syncState();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.drawerToggle != null) {
            this.drawerToggle.onConfigurationChanged(newConfig);
        }
    }


    /**
     * The progress bar stays visible until onComplete hides it. An unavailable system shows an
     * indefinite snackbar with the reason and a retry action that calls this method again. An
     * available system, or a failed check, leads to displayUserLoggedUI.
     */
    private void checkAvailability() {
        this.progressBar.setVisibility(View.VISIBLE);

        this.imaAvailabilityController.isSystemAvailable()

                .onResponse(new IMAAvailabilityController.OnResponseListener() {
                    @Override
                    public void onResponse(IMAAvailabilityController.IMASystemInfo response) {
                        if (!response.available) {
                            final Snackbar snackbar = Snackbar.make(findViewById(R.id.content_frame), response.currentUnavailabilityReason, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.retry, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            checkAvailability();
                                        }
                                    });

                            // The snackbar's text view is looked up by the material library's
                            // snackbar_text id. setTextSize(17) uses scaled pixels.
                            final TextView snackbarTextView = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
                            snackbarTextView.setTextColor(ContextCompat.getColor(HomeActivity.this, R.color.White));
                            snackbarTextView.setTextSize(17);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(HomeActivity.this, R.color.ima_blue_color));

                            snackbar.setActionTextColor(ContextCompat.getColor(HomeActivity.this, R.color.ima_state_active_partial));

                            snackbar.show();
                        }
                        
                        // else system is available
                        else {
                            displayUserLoggedUI();
                        }
                    }
                })

                .onError(new IMAAvailabilityController.OnErrorListener() {
                    @Override
                    public void onError(Exception e) {
                        // issue while checking the availability
                        // for the moment, display user logged UI
                        displayUserLoggedUI();
                        Log.e("MainActivity", e.getMessage());
                    }
                })

                .onComplete(new IMAAvailabilityController.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }


    private void displayUserLoggedUI() {
        // Reads the current user from the service's document, not this.document. The terms screen
        // opens only when none is pending and the user has not yet accepted.
        if (!this.tcuAcceptedInProgress && !IMAService.getInstance().getDocument().getCurrentUser().getTcuAccepted()) {
            this.tcuAcceptedInProgress = true;
            final Intent tcuIntent = new Intent(this, TcuActivity.class);
            this.startActivityForResult(tcuIntent, REQUEST_CODE_ACCEPT_TCU);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The terms screen left without acceptance: the next check opens it again.
        if (requestCode == REQUEST_CODE_ACCEPT_TCU && resultCode != Activity.RESULT_OK) {
            this.tcuAcceptedInProgress = false;
        }
        // Only an accepted TCU result is handled further.
        if (requestCode == REQUEST_CODE_ACCEPT_TCU && resultCode == Activity.RESULT_OK) {
            // The acceptance is saved locally first, then a form built from the user's current
            // fields with TCU_ACCEPTED set to true is sent through updateUser. A null email is
            // sent as an empty string.
            User user = IMAService.getInstance().getDocument().getCurrentUser();
            user.setTcuAccepted(true);
            user.save();

            UserForm userForm = new UserForm(null);
            userForm.setValueForProperty(user.getLastName(), UserForm.LASTNAME);
            userForm.setValueForProperty(user.getFirstName(), UserForm.FIRSTNAME);
            final String currentEmail = user.getEmail() == null ? "" : user.getEmail();
            userForm.setValueForProperty(currentEmail, UserForm.EMAIL);
            userForm.setValueForProperty(user.getAvatarUriString(), UserForm.AVATAR);
            userForm.setValueForProperty(true, UserForm.TCU_ACCEPTED);
            // Cleaning the form fills the data that updateUser sends.
            userForm.isValid();
            // Shows the action bar spinner until onComplete hides it.
            setRemoteOperationInProgress(true);
            IMAService.getInstance().getDocument().updateUser(userForm)
                    .onResponse(new Future.OnResponseListener<Boolean>() {
                        @Override
                        public void onResponse(final Boolean response) {
                            displayUserLoggedUI();
                        }
                    })
                    .onError(new Future.OnErrorListener() {
                        // Errors are ignored: the locally saved acceptance flag stays set and
                        // nothing is retried here.
                        @Override
                        public void onError(final Exception exception) {
                        }
                    })
                    .onComplete(new Future.OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            // Runs whether the update succeeds or fails, so the flag is always
                            // cleared once the request ends.
                            setRemoteOperationInProgress(false);
                            tcuAcceptedInProgress = false;
                        }
                    });
        }
    }


    /**
     * Display the spinner on the ActionBar while waiting.
     * @param inProgress If set to true, the spinner is shown; otherwise it is hidden.
     */
    private void setRemoteOperationInProgress(final boolean inProgress) {
        // This indicator is separate from progressBar, which only the availability check uses.
        setSupportProgressBarIndeterminateVisibility(inProgress);
    }
}
