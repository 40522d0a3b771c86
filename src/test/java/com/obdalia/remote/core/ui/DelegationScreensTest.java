/*
 * Covers the delegation screens: the list on home, panel details with their state switches, panel
 * parameters, and redeeming from a link or an intent. Most tests start from signedUpWithPanels,
 * which sets the document and the two panel ids kept as fields. They redeem delegations through
 * the document so the delegations exist locally, then launch a screen and follow it with
 * runAppUntil. ListView rows only exist after layout, so listing measures and lays the list out
 * itself before counting. Server effects are checked through the backend helper's stored tokens,
 * panel states and request log.
 */
package com.obdalia.remote.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obdalia.remote.UiTestCase;
import com.obdalia.remote.core.R;
import com.obdalia.remote.core.model.Delegation;
import com.obdalia.remote.core.service.IMADocument;
import com.obdalia.remote.core.service.IMAService;
import com.obdalia.remote.core.ui.delegation.redeem.DelegationRedeemActivity;
import com.obdalia.remote.core.ui.home.HomeActivity;
import com.obdalia.remote.core.ui.onboarding.OnboardingActivity;
import com.obdalia.remote.core.ui.panel.PanelDetailsActivity;
import com.obdalia.remote.core.ui.panel.PanelParameterActivity;
import com.obdalia.remote.core.ui.settings.SettingsActivity;
import com.obdalia.remote.core.ui.tcu.TcuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DelegationScreensTest extends UiTestCase {

    /**
     * Set by signedUpWithPanels; the last test sets home itself because it has no signed-up user.
     */
    private IMADocument document;
    private int home;
    private int shop;

    /** A signed-up user, and two panels on the server, the first with partial support. */
    private void signedUpWithPanels() throws Exception {
        signUp("Jean", "Dupont", "jean");
        document = IMAService.getInstance().getDocument();
        // The shop's last argument is true, unlike the shop in ServiceTest; here the shop's
        // details show the branding logo and home's hide it.
        home = backend.addPanel("Paul", "Leroy", "12", "rue des Lilas", "75011", "Paris", true, "full_off", false);
        shop = backend.addPanel("Marie", "Curie", "3", "quai Voltaire", "69002", "Lyon", false, "full_on", true);
    }

    /**
     * Adds a delegation for the panel on the server, 100 as its last argument, and redeems it
     * through the document so it also exists locally; returns its token.
     */
    private String redeemed(int panel, boolean verified) throws Exception {
        String token = backend.addDelegation(panel, verified, 100);
        await(document.redeemDelegation(token));
        return token;
    }

    private Callable<Boolean> showing(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleTexts().contains(text);
            }
        };
    }

    private ListView list() {
        // Looked up on each call, since the screen on top can change between calls.
        return screen().findViewById(R.id.delegations_list);
    }

    /**
     * Reads the nickname of each row built as a child view, top to bottom; rows exist only after a
     * layout such as the one listing does.
     */
    private List<String> listedNicknames() {
        List<String> nicknames = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            nicknames.add(((TextView) list.getChildAt(i).findViewById(R.id.delegation_nickname)).getText().toString());
        }
        return nicknames;
    }

    private Callable<Boolean> listing(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = list();
                // Measures the list at exactly 480 by 800 and lays it out so the ListView builds
                // its rows.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                // Both counts must match, so an adapter that already has the data but rows not yet
                // built doesn't pass.
                return list.getAdapter().getCount() == count && list.getChildCount() == count;
            }
        };
    }

    private PanelDetailsActivity openDetails(String token) throws Exception {
        // Launches details on top and returns them without running the app.
        launch(PanelDetailsActivity.makeIntent(app, document, token));
        return (PanelDetailsActivity) screen();
    }

    @Test
    public void homeListsTheDelegationsAndOpensThem() throws Exception {
        signedUpWithPanels();
        redeemed(home, false);
        redeemed(shop, true);
        launch(HomeActivity.makeIntent(app, document));
        runAppUntil(listing(2));
        // Marie C. comes first. Her row's address follows number, street, dash, postcode, city.
        assertEquals(List.of("Marie C.", "Paul L."), listedNicknames());
        assertEquals("3 quai Voltaire - 69002 Lyon", ((TextView) list().getChildAt(0).findViewById(R.id.delegation_address)).getText().toString());

        // Clicking row 0 opens details titled with that nickname, and the shop's full_on state
        // shows as on completely.
        list().performItemClick(list().getChildAt(0), 0, 0);
        PanelDetailsActivity details = runAppUntilScreen(PanelDetailsActivity.class);
        assertEquals("Marie C.", details.getSupportActionBar().getTitle().toString());
        runAppUntil(showing(app.getString(R.string.panel_status_on_completely)));
    }

    @Test
    public void deletingADelegationRemovesItOnTheServerAndFromTheList() throws Exception {
        signedUpWithPanels();
        redeemed(home, false);
        String shopToken = redeemed(shop, true);
        launch(HomeActivity.makeIntent(app, document));
        runAppUntil(listing(2));
        // The delete button of row 0 removes the shop delegation: the list shrinks to Paul L. and
        // the server no longer holds the token.
        list().getChildAt(0).findViewById(R.id.delegation_delete_button).performClick();
        runAppUntil(listing(1));
        assertEquals(List.of("Paul L."), listedNicknames());
        assertFalse(backend.delegationTokens("jean").contains(shopToken));
    }

    @Test
    public void closingTheDrawerReloadsTheList() throws Exception {
        signedUpWithPanels();
        redeemed(home, false);
        launch(HomeActivity.makeIntent(app, document));
        runAppUntil(listing(1));
        // Redeemed after home has listed one, so only a reload shows it; opening and closing the
        // drawer without animation is what triggers that reload.
        redeemed(shop, true);
        DrawerLayout drawer = screen().findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
        runAppUntil(listing(2));
    }

    @Test
    public void geofencingIsSavedOnTheDelegation() throws Exception {
        signedUpWithPanels();
        String token = redeemed(home, false);
        launch(HomeActivity.makeIntent(app, document));
        runAppUntil(listing(1));
        list().getChildAt(0).findViewById(R.id.delegation_parameters_button).performClick();
        PanelParameterActivity parameters = runAppUntilScreen(PanelParameterActivity.class);
        CompoundButton toggle = parameters.findViewById(R.id.geofencing_enabled_toggle);
        // Geofencing starts checked; one click turns it off, and after the screen finishes the
        // delegation holds FALSE locally.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        parameters.finish();
        runAppUntilScreen(HomeActivity.class);

        Delegation delegation = Delegation.getDelegationFromToken(document.getManagedObjectContext(), token);
        assertEquals(Boolean.FALSE, delegation.getLocalGeofencingEnabled());
        // A new parameters screen for the same delegation shows the saved value, unchecked.
        launch(PanelParameterActivity.makeIntent(app, document, delegation));
        assertFalse(((CompoundButton) screen().findViewById(R.id.geofencing_enabled_toggle)).isChecked());
    }

    @Test
    public void panelStateIsShownAndSwitched() throws Exception {
        signedUpWithPanels();
        String token = redeemed(home, true);
        // Listing before details open; each test that opens details does this after redeeming.
        await(document.listDelegation());
        openDetails(token);
        runAppUntil(showing(app.getString(R.string.panel_status_off)));
        // The status image is checked by the drawable resource it was created from.
        assertEquals(R.drawable.icn_state_alarm_inactive_110x110,
                shadowOf(screen().findViewById(R.id.panel_status_image).getBackground()).getCreatedFromResId());
        // At full_off, switching fully on is awaited because it may enable after the text shows;
        // partially on is enabled and off is not.
        runAppUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen().findViewById(R.id.btn_alarm_switch_on_completely).isEnabled();
            }
        });
        assertTrue(screen().findViewById(R.id.btn_alarm_switch_on_partially).isEnabled());
        assertFalse(screen().findViewById(R.id.btn_alarm_switch_off).isEnabled());
        assertEquals(View.GONE, screen().findViewById(R.id.branding_logo_layout).getVisibility());

        // After switching fully on, the backend stores full_on, partially on is disabled and off
        // enables later, so it is awaited.
        click(R.id.btn_alarm_switch_on_completely);
        runAppUntil(showing(app.getString(R.string.panel_status_on_completely)));
        assertEquals("full_on", backend.panelState(home));
        assertFalse(screen().findViewById(R.id.btn_alarm_switch_on_partially).isEnabled());
        runAppUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen().findViewById(R.id.btn_alarm_switch_off).isEnabled();
            }
        });

        click(R.id.btn_alarm_switch_off);
        runAppUntil(showing(app.getString(R.string.panel_status_off)));
        assertEquals("full_off", backend.panelState(home));

        // The state is read again every 30 seconds.
        await(document.updatePanelState(home, "part_on"));
        // The state was changed on the server behind the screen; idling the main looper by 30
        // seconds runs the pending read, which then shows partially on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        runAppUntil(showing(app.getString(R.string.panel_status_on_partially)));
    }

    @Test
    public void brandingLogoShowsWhenThePanelHasOne() throws Exception {
        signedUpWithPanels();
        String token = redeemed(shop, true);
        await(document.listDelegation());
        openDetails(token);
        // Checked right after launch, without running the app.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.branding_logo_layout).getVisibility());
    }

    @Test
    public void aDeletedDelegationSendsBackHome() throws Exception {
        signedUpWithPanels();
        String token = redeemed(home, true);
        await(document.listDelegation());
        // Deleted before details open, so the screen shows the invalid-delegation text, and its
        // snackbar action leads back home.
        await(document.deleteDelegation(token));
        openDetails(token);
        runAppUntil(showing(app.getString(R.string.invalid_delegation)));
        click(com.google.android.material.R.id.snackbar_action);
        runAppUntilScreen(HomeActivity.class);
    }

    @Test
    public void offlineShowsTheNoticeAndDisablesTheSwitches() throws Exception {
        signedUpWithPanels();
        String token = redeemed(home, true);
        await(document.listDelegation());
        // With no active network, details show the no-reachability and unknown-status texts, and
        // all three switches stay disabled.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openDetails(token);
        runApp(200);
        assertTrue(visibleTexts().contains(app.getString(R.string.no_reachability_text)));
        assertTrue(visibleTexts().contains(app.getString(R.string.panel_status_unknown)));
        for (int id : new int[]{R.id.btn_alarm_switch_on_completely, R.id.btn_alarm_switch_on_partially, R.id.btn_alarm_switch_off}) {
            assertFalse(screen().findViewById(id).isEnabled());
        }
    }

    @Test
    public void homeOpenedWithATokenOpensItsPanel() throws Exception {
        signedUpWithPanels();
        String token = redeemed(shop, true);
        await(document.listDelegation());
        // A home intent carrying a token opens that panel's details on top.
        launch(HomeActivity.makeIntent(app, document, token));
        PanelDetailsActivity details = runAppUntilScreen(PanelDetailsActivity.class);
        assertEquals("Marie C.", details.getSupportActionBar().getTitle().toString());
        // Back on home, a rotation keeps the list on screen.
        details.finish();
        runAppUntilScreen(HomeActivity.class);
        // Back on home, recreate must leave home on screen.
        recreate();
        runApp(300);
        assertTrue(screen() instanceof HomeActivity);
    }

    /**
     * Counts GET requests ending in /state/ in the backend's log, to tell whether a screen still
     * reads the panel state.
     */
    private int stateReads() {
        int reads = 0;
        for (String request : backend.requests()) {
            if (request.startsWith("GET ") && request.endsWith("/state/")) {
                reads++;
            }
        }
        return reads;
    }

    @Test
    public void aClosedPanelScreenStopsReadingItsState() throws Exception {
        signedUpWithPanels();
        String token = redeemed(home, true);
        await(document.listDelegation());
        openDetails(token);
        // After finish, 500 ms lets requests in flight settle; the count must then stay the same
        // over 30 idle seconds and a further run.
        screen().finish();
        runApp(500);
        int reads = stateReads();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        runApp(300);
        assertEquals(reads, stateReads());
    }

    @Test
    public void aDelegationWithoutPanelOpensWithItsSwitchesOff() throws Exception {
        signedUpWithPanels();
        // A Delegation row inserted straight into the local store with pk 99, a token and no
        // panel; its details must open without finishing and keep all switches disabled.
        ContentValues values = new ContentValues();
        values.put("pk", 99);
        values.put("token", "no-panel");
        values.put("isInRegion", true);
        document.getManagedObjectContext().insertObject("Delegation", values);
        openDetails("no-panel");
        runApp(300);
        assertFalse(screen().isFinishing());
        for (int id : new int[]{R.id.btn_alarm_switch_on_completely, R.id.btn_alarm_switch_on_partially, R.id.btn_alarm_switch_off}) {
            assertFalse(screen().findViewById(id).isEnabled());
        }
    }

    private Intent link(String token) {
        // A view intent with the imaremote scheme and the token as host, sent to TransientActivity
        // as a link would be.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("imaremote://" + token)).setClass(app, TransientActivity.class);
    }

    @Test
    public void aRedeemLinkRedeemsTheDelegation() throws Exception {
        signedUpWithPanels();
        String token = backend.addDelegation(home, true, 100);
        restartApp();
        // The link leads to the redeem screen, which shows the owner's first name and capitalized
        // last name and the panel address.
        launch(link(token));
        runAppUntilScreen(DelegationRedeemActivity.class);
        runAppUntil(showing("Paul LEROY"));
        assertTrue(visibleTexts().contains("12 rue des Lilas - 75011 Paris"));
        ((EditText) screen().findViewById(R.id.nickname)).setText("Chez Paul");
        // Confirming with a nickname redeems on the server and stores that nickname locally.
        click(R.id.confirm_button);
        runAppUntilScreen(HomeActivity.class);
        assertTrue(backend.delegationTokens("jean").contains(token));
        IMADocument current = IMAService.getInstance().getDocument();
        assertEquals("Chez Paul", Delegation.getDelegationFromToken(current.getManagedObjectContext(), token).getNickname());

        // The same link again: already redeemed here.
        launch(DelegationRedeemActivity.makeIntent(app, current, token));
        // The already-redeemed toast is already there when launch returns; the app then goes back
        // to home.
        assertEquals(app.getString(R.string.redeem_error_already), ShadowToast.getTextOfLatestToast());
        runAppUntilScreen(HomeActivity.class);
    }

    @Test
    public void anEmptyNicknameSendsNothing() throws Exception {
        signedUpWithPanels();
        String token = backend.addDelegation(home, true, 100);
        launch(DelegationRedeemActivity.makeIntent(app, document, token));
        runAppUntil(showing("Paul LEROY"));
        ((EditText) screen().findViewById(R.id.nickname)).setText("");
        click(R.id.confirm_button);
        runApp(300);
        // Log entries are compared whole, so the path must match the backend's format exactly,
        // trailing slash included.
        assertFalse(backend.requests().contains("POST /api/1.1/delegations/redeem/"));
        assertTrue(screen() instanceof DelegationRedeemActivity);
    }

    @Test
    public void anUnknownTokenShowsTheUnavailableLayout() throws Exception {
        signedUpWithPanels();
        launch(DelegationRedeemActivity.makeIntent(app, document, "unknown"));
        runAppUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An unknown token shows the error layout and hides the data layout.
                return screen().findViewById(R.id.error_unavailable_layout).isShown();
            }
        });
        assertFalse(screen().findViewById(R.id.data_layout).isShown());
    }

    @Test
    public void aRedeemLinkWithoutAccountGoesThroughOnboarding() throws Exception {
        // No signUp here: the link comes in with no account, so the app goes through onboarding,
        // the terms and the sign-up form before the redeem screen.
        home = backend.addPanel("Paul", "Leroy", "12", "rue des Lilas", "75011", "Paris", true, "full_off", false);
        String token = backend.addDelegation(home, true, 100);
        launch(link(token));
        runAppUntilScreen(OnboardingActivity.class);
        click(R.id.continue_button);
        runAppUntilScreen(TcuActivity.class);
        click(R.id.accept_button);
        runAppUntilScreen(SettingsActivity.class);
        ((EditText) screen().findViewById(R.id.firstname_edit)).setText("Jean");
        ((EditText) screen().findViewById(R.id.lastname_edit)).setText("Dupont");
        click(R.id.submit_button);
        // Home hands the link's host to the redeem screen as its token.
        runAppUntilScreen(DelegationRedeemActivity.class);
        runAppUntil(showing("Paul LEROY"));
    }
}
