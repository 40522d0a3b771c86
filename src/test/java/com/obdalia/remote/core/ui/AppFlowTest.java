/*
 * Drives whole user journeys through real screens: launch from the launcher, onboarding, the
 * terms, sign-up, home and its profile drawer, against the backend helper. Each test starts an
 * activity and lets runAppUntil or runAppUntilScreen follow the screens the app opens and closes.
 * It then acts with type and click on view ids and checks the visible texts, the views' state and
 * what the backend received. Several tests sign up through the service first and launch
 * HomeActivity directly, skipping onboarding.
 */
package com.obdalia.remote.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdalia.remote.UiTestCase;
import com.obdalia.remote.core.R;
import com.obdalia.remote.core.model.UserForm;
import com.obdalia.remote.core.service.IMAService;
import com.obdalia.remote.core.ui.delegation.DelegationsListFragment;
import com.obdalia.remote.core.ui.home.HomeActivity;
import com.obdalia.remote.core.ui.onboarding.OnboardingActivity;
import com.obdalia.remote.core.ui.settings.SettingsActivity;
import com.obdalia.remote.core.ui.tcu.TcuActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

public class AppFlowTest extends UiTestCase {

    private void launchApp() throws Exception {
        // The launcher intent to TransientActivity; the tests show it leading to onboarding
        // without an account and to home with one.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, TransientActivity.class));
    }

    /**
     * Sets the text directly on the EditText of the screen on top; no key events are sent.
     */
    private void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    private Callable<Boolean> showing(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Holds once the exact text appears on the screen or in a dialog showing over it.
                return visibleTexts().contains(text);
            }
        };
    }

    /**
     * Goes from launch to the sign-up form: onboarding, then the terms, then acceptance. Returns
     * the SettingsActivity that serves as that form.
     */
    private SettingsActivity openSignUp() throws Exception {
        launchApp();
        runAppUntilScreen(OnboardingActivity.class);
        click(R.id.continue_button);
        TcuActivity terms = runAppUntilScreen(TcuActivity.class);
        // The terms page must come from the local backend's address.
        assertEquals("http://127.0.0.1:8765/templates/access-plus/access-plus-cgu.html",
                shadowOf((android.webkit.WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());
        click(R.id.accept_button);
        return runAppUntilScreen(SettingsActivity.class);
    }

    @Test
    public void onboardingTermsAndSignUpOpenHome() throws Exception {
        openSignUp();
        type(R.id.firstname_edit, "Jean");
        type(R.id.lastname_edit, "Dupont");
        click(R.id.submit_button);
        HomeActivity home = runAppUntilScreen(HomeActivity.class);
        // One user on the server, holding the typed first name; the username is whatever the app
        // chose, so it is read back from the backend.
        assertEquals(1, backend.usernames().size());
        assertEquals("Jean", backend.userField(backend.usernames().get(0), "first_name"));
        // A short run lets home put its fragment in place before the empty-list text is checked.
        runApp(200);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DelegationsListFragment);
        assertTrue(visibleTexts().contains(app.getString(R.string.no_delegation)));
    }

    @Test
    public void signUpWithoutFirstNameShowsItsErrorAndSendsNothing() throws Exception {
        openSignUp();
        type(R.id.lastname_edit, "Dupont");
        click(R.id.submit_button);
        runApp(300);
        // Only the first-name error shows, the other left INVISIBLE; nothing reaches the server
        // and the form stays on screen.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.firstname_error).getVisibility());
        assertEquals(View.INVISIBLE, screen().findViewById(R.id.lastname_error).getVisibility());
        assertTrue(backend.usernames().isEmpty());
        assertTrue(screen() instanceof SettingsActivity);
    }

    @Test
    public void leavingSignUpWhileItRunsIsHarmless() throws Exception {
        openSignUp();
        type(R.id.firstname_edit, "Jean");
        type(R.id.lastname_edit, "Dupont");
        click(R.id.submit_button);
        // The screen finishes while the sign-up is still in flight; the test passes if the run
        // ends without an exception.
        screen().finish();
        // Nothing calls back into the closed screen.
        runApp(1000);
    }

    @Test
    public void aStoredAccountOpensHome() throws Exception {
        signUp("Jean", "Dupont", "jean");
        // After restartApp, the launcher intent goes straight to home because an account was
        // stored at sign-up.
        restartApp();
        launchApp();
        runAppUntilScreen(HomeActivity.class);
    }

    @Test
    public void bootstrapFailureOffersRetry() throws Exception {
        signUp("Jean", "Dupont", "jean");
        restartApp();
        // With the backend stopped, bootstrap fails and the failure text shows; once the backend
        // is back, the snackbar's action retries and reaches home.
        backend.stop();
        launchApp();
        runAppUntil(showing(app.getString(R.string.bootstrap_failed)));

        backend.restart();
        click(com.google.android.material.R.id.snackbar_action);
        runAppUntilScreen(HomeActivity.class);
    }

    @Test
    public void unavailableSystemShowsTheServerReason() throws Exception {
        signUp("Jean", "Dupont", "jean");
        // A reason sent with status 200 is shown on home as given.
        backend.setAvailability(false, "Maintenance jusqu'à 18h", 200);
        launch(HomeActivity.makeIntent(app, IMAService.getInstance().getDocument()));
        runAppUntil(showing("Maintenance jusqu'à 18h"));
    }

    @Test
    public void termsNotYetAcceptedAreAskedThenSent() throws Exception {
        UserForm form = signUpForm("Jean", "Dupont", "jean");
        // A valid form with tcuAccepted false, so the server records cgu_accepted as "false" and
        // home must ask for the terms.
        form.setValueForProperty(false, "tcuAccepted");
        assertTrue(form.isValid());
        await(IMAService.getInstance().login(app, form));
        await(IMAService.getInstance().bootstrap(app));
        assertEquals("false", backend.userField("jean", "cgu_accepted"));

        launch(HomeActivity.makeIntent(app, IMAService.getInstance().getDocument()));
        final Activity left = runAppUntilScreen(TcuActivity.class);
        // Leaving the terms without accepting them, as Back does, brings them back.
        left.finish();
        // Waits for a new terms screen, told apart from the finished one by identity.
        runAppUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen() instanceof TcuActivity && screen() != left;
            }
        });
        // Closing without accepting shows the must-accept text instead of leaving.
        click(R.id.close_button);
        assertTrue(visibleTexts().contains(app.getString(R.string.you_need_to_accept_tcu)));
        click(R.id.accept_button);
        runAppUntilScreen(HomeActivity.class);
        // Acceptance reaches the server only after home is back, so it is polled; the first name
        // must stay unchanged.
        runAppUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "true".equals(backend.userField("jean", "cgu_accepted"));
            }
        });
        assertEquals("Jean", backend.userField("jean", "first_name"));
    }

    @Test
    public void profileIsUpdatedFromTheDrawer() throws Exception {
        signUp("Jean", "Dupont", "jean");
        launch(HomeActivity.makeIntent(app, IMAService.getInstance().getDocument()));
        // The profile fields sit on home itself; a short run lets them appear before typing.
        runApp(200);
        type(R.id.firstname_edit, "Jeanne");
        type(R.id.lastname_edit, "Durand");
        click(R.id.submit_button);
        // The server changes first and the local user after it, so each is awaited in turn.
        runAppUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Jeanne".equals(backend.userField("jean", "first_name"));
            }
        });
        assertEquals("Durand", backend.userField("jean", "last_name"));
        runAppUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Durand".equals(IMAService.getInstance().getDocument().getCurrentUser().getLastName());
            }
        });
        // The caption shows the first name, then the last name in capitals: Jeanne and Durand give
        // "Jeanne DURAND".
        assertEquals("Jeanne DURAND", ((TextView) screen().findViewById(R.id.picture_caption)).getText().toString());
    }

    @Test
    public void termsInReadModeHaveNoAcceptButton() throws Exception {
        // EXTRA_JUST_READ opens the terms for reading only, so the accept button isn't shown.
        launch(new Intent(app, TcuActivity.class).putExtra(TcuActivity.EXTRA_JUST_READ, true));
        runApp(100);
        assertFalse(screen().findViewById(R.id.accept_button).isShown());
        // So after a rotation, and closing still works.
        recreate();
        runApp(100);
        assertFalse(screen().findViewById(R.id.accept_button).isShown());
        click(R.id.close_button);
        assertTrue(screen().isFinishing());
    }
}
