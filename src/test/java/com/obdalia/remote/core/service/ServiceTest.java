/*
 * Exercises the service layer directly, without screens: IMAService for sign-up, bootstrap, login
 * and logout, IMADocument for user, delegation and panel calls, and IMAAvailabilityController for
 * the system status. Each test prepares data through the backend helper (panels, delegations,
 * availability) and calls the app's asynchronous API. It waits on the returned future with await,
 * then checks both the app's local state and what the backend recorded. Server refusals surface as
 * ServiceFuture.HttpError carrying the HTTP status, which assertHttpError checks. The service, its
 * document and the account store are reached as shared instances through IMAService.getInstance()
 * and AccountStore.getDefault().
 */
package com.obdalia.remote.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.AccountManager;

import com.obdalia.remote.AppTestCase;
import com.obdalia.remote.core.account.model.DeprecatedIMARemoteAccount;
import com.obdalia.remote.core.account.model.IMAAccountType;
import com.obdalia.remote.core.availavility.IMAAvailabilityController;
import com.obdalia.remote.core.model.Delegation;
import com.obdalia.remote.core.model.Panel;
import com.obdalia.remote.core.model.User;
import com.obdalia.remote.core.model.UserForm;
import com.selvara.accountmanagement.Account;
import com.selvara.accountmanagement.AccountStore;
import com.selvara.accountmanagement.AccountType;
import com.selvara.rest2.ServiceFuture;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.LoggerFactory;

import java.util.List;

public class ServiceTest extends AppTestCase {

    /**
     * Looks up the app's account type in the default store by IMAAccountType's identifier; tests
     * use it both to create accounts and to list the ones left after bootstrap or logout.
     */
    private AccountType accountType() {
        return AccountStore.getDefault().getAccountType(IMAAccountType.IDENTIFIER, app);
    }

    /**
     * The exception's own text is the assertion message, so when something other than HttpError
     * arrives, the failure shows what was thrown instead.
     */
    private static void assertHttpError(int code, Exception e) {
        assertTrue(String.valueOf(e), e instanceof ServiceFuture.HttpError);
        assertEquals(code, ((ServiceFuture.HttpError) e).getCode());
    }

    @Test
    public void signUpThenBootstrapReachesTheDashboard() throws Exception {
        // Sign-up resolves straight to Dashboard; the backend helper returns fields as strings,
        // hence "true" for the accepted terms.
        assertEquals(IMAService.BootstrapState.Dashboard, signUp("Jean", "Dupont", "jean"));
        User user = IMAService.getInstance().getDocument().getCurrentUser();
        assertEquals("Jean", user.getFirstName());
        assertEquals("Dupont", backend.userField("jean", "last_name"));
        assertEquals("true", backend.userField("jean", "cgu_accepted"));

        // A user stored before identifiers were kept gets the server's on the next read.
        user.setIdentifier(null);
        // The cleared identifier is saved, so readMe below starts from a stored user without one.
        user.save();
        await(IMAService.getInstance().getDocument().readMe());
        // Exactly one User object afterwards: reading me must fill in the existing object rather
        // than add a second one.
        assertEquals(1, IMAService.getInstance().getDocument().getManagedObjectContext().getObjects("User").count());
    }

    @Test
    public void bootstrapWithoutAccountGoesToWelcome() throws Exception {
        // With no stored account, bootstrap resolves to Welcome and the service stays not ready.
        assertEquals(IMAService.BootstrapState.Welcome, await(IMAService.getInstance().bootstrap(app)));
        assertFalse(IMAService.getInstance().isReady());
    }

    @Test
    public void bootstrapWithARefusedTokenRemovesTheAccount() throws Exception {
        // An account whose key and secret the backend doesn't know; bootstrap must fall back to
        // Welcome and leave the store with no account of this type.
        accountType().createAccount("ghost", "unknown-key", "unknown-secret", "ghost");
        assertEquals(IMAService.BootstrapState.Welcome, await(IMAService.getInstance().bootstrap(app)));
        assertTrue(AccountStore.getDefault().getAccounts(accountType()).isEmpty());
    }

    @Test
    public void bootstrapMigratesADeprecatedAccount() throws Exception {
        // The user is created on the server first, so the deprecated credentials below belong to
        // someone who exists.
        UserForm form = signUpForm("Anne", "Martin", "anne");
        await(((IMAAccountType) accountType()).createUser(form));
        AccountManager accountManager = AccountManager.get(app);
        // An account of the older type is added to the Android AccountManager with credentials.
        // Bootstrap must reach Dashboard as Anne, leave no account of the old type and exactly one
        // of the current type.
        android.accounts.Account old = new android.accounts.Account("anne", DeprecatedIMARemoteAccount.ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(old, null, null);
        new DeprecatedIMARemoteAccount(old).configureCredentials(app, "anne", "password-of-anne");

        assertEquals(IMAService.BootstrapState.Dashboard, await(IMAService.getInstance().bootstrap(app)));
        assertEquals("Anne", IMAService.getInstance().getDocument().getCurrentUser().getFirstName());
        assertEquals(0, accountManager.getAccountsByType(DeprecatedIMARemoteAccount.ACCOUNT_TYPE).length);
        assertEquals(1, AccountStore.getDefault().getAccounts(accountType()).size());
    }

    @Test
    public void signUpWithATakenUsernameFails() throws Exception {
        signUp("Jean", "Dupont", "jean");
        try {
            // Logging in with the username jean again, even under other names, must be refused
            // with HTTP 400.
            await(IMAService.getInstance().login(app, signUpForm("Other", "Person", "jean")));
            fail("a taken username was accepted");
        } catch (ServiceFuture.HttpError e) {
            assertHttpError(400, e);
        }
    }

    @Test
    public void updateUserSendsTheProfile() throws Exception {
        signUp("Jean", "Dupont", "jean");
        // The form is filled through key-value properties, and isValid is asserted first so the
        // update below tests sending rather than validation.
        UserForm form = new UserForm(null);
        form.setValueForProperty("Jeanne", "firstName");
        form.setValueForProperty("Durand", "lastName");
        form.setValueForProperty(true, "tcuAccepted");
        assertTrue(form.isValid());
        assertTrue(await(IMAService.getInstance().getDocument().updateUser(form)));
        // The backend stores the names under its own snake_case field names.
        assertEquals("Jeanne", backend.userField("jean", "first_name"));
        assertEquals("Durand", backend.userField("jean", "last_name"));
    }

    @Test
    public void redeemListAndDeleteDelegations() throws Exception {
        signUp("Jean", "Dupont", "jean");
        IMADocument document = IMAService.getInstance().getDocument();
        // Two panels with different owners, addresses and states (home full_off, shop full_on);
        // their delegations differ in the verified flag and the last argument.
        int home = backend.addPanel("Paul", "Leroy", "12", "rue des Lilas", "75011", "Paris", true, "full_off", false);
        int shop = backend.addPanel("Marie", "Curie", "3", "quai Voltaire", "69002", "Lyon", false, "full_on", false);
        String unverified = backend.addDelegation(home, false, 100);
        String verified = backend.addDelegation(shop, true, 50);
        assertTrue(await(document.redeemDelegation(unverified)));
        assertTrue(await(document.redeemDelegation(verified)));

        // Listing returns both. In the ordered list the shop comes first although it was redeemed
        // second, its address reads number, street, dash, postcode, city, and Paul Leroy's
        // nickname is "Paul L.".
        assertEquals(2, await(document.listDelegation()).size());
        List<Delegation> ordered = document.getCurrentUser().getOrderedDelegations();
        assertEquals(verified, ordered.get(0).getToken());
        assertEquals("3 quai Voltaire - 69002 Lyon", ordered.get(0).getPanel().getFullAddress());
        assertEquals("Paul L.", ordered.get(1).getNickname());

        // Deleting removes the token on the server too: one token stays for jean, and both a fresh
        // listing and the ordered list hold only the unverified delegation.
        assertTrue(await(document.deleteDelegation(verified)));
        assertEquals(1, backend.delegationTokens("jean").size());
        assertEquals(1, await(document.listDelegation()).size());
        ordered = document.getCurrentUser().getOrderedDelegations();
        assertEquals(1, ordered.size());
        assertEquals(unverified, ordered.get(0).getToken());
    }

    @Test
    public void unknownDelegationsAreNotFound() throws Exception {
        signUp("Jean", "Dupont", "jean");
        IMADocument document = IMAService.getInstance().getDocument();
        try {
            // Unknown tokens give 404 both when read and when redeemed; the catch takes any
            // Exception so assertHttpError, not the catch, rejects a wrong type.
            await(document.readDelegation("nope"));
            fail("an unknown delegation was read");
        } catch (Exception e) {
            assertHttpError(404, e);
        }
        try {
            await(document.redeemDelegation("nope"));
            fail("an unknown delegation was redeemed");
        } catch (Exception e) {
            assertHttpError(404, e);
        }
    }

    @Test
    public void panelStateIsReadAndSwitched() throws Exception {
        signUp("Jean", "Dupont", "jean");
        IMADocument document = IMAService.getInstance().getDocument();
        int pk = backend.addPanel("Paul", "Leroy", "12", "rue des Lilas", "75011", "Paris", true, "full_off", false);
        int other = backend.addPanel("Marie", "Curie", "3", "quai Voltaire", "69002", "Lyon", false, "full_on", false);
        // Only pk gets a delegation; other has none, which the last read relies on to expect 401.
        await(document.redeemDelegation(backend.addDelegation(pk, true, 100)));
        await(document.listDelegation());

        assertTrue(await(document.readPanelPartialSupport(pk)));
        // The panel created at full_off reads as STATE_OFF; after sending part_on the backend
        // stores that string, and reading it back maps it to STATE_ON_PARTIALLY.
        assertEquals(Panel.PanelState.STATE_OFF, await(document.readPanelState(pk)).getState());
        await(document.updatePanelState(pk, "part_on"));
        assertEquals("part_on", backend.panelState(pk));
        assertEquals(Panel.PanelState.STATE_ON_PARTIALLY, await(document.readPanelState(pk)).getState());
        try {
            // A state string the server doesn't know is refused with 400.
            await(document.updatePanelState(pk, "sideways"));
            fail("an invalid state was accepted");
        } catch (Exception e) {
            assertHttpError(400, e);
        }
        try {
            await(document.readPanelState(other));
            fail("a panel without delegation was read");
        } catch (Exception e) {
            assertHttpError(401, e);
        }
    }

    @Test
    public void logoutEndsEverything() throws Exception {
        signUp("Jean", "Dupont", "jean");
        IMADocument document = IMAService.getInstance().getDocument();
        // The token key is read while the account still exists, so the server side can be checked
        // after logout.
        String tokenKey = AccountStore.getDefault().getAccounts(accountType()).get(0).getTokenKey();
        assertTrue(backend.isTokenValid(tokenKey));

        // Logout clears local state at once: not ready, no accounts, no User objects.
        IMAService.getInstance().logout(app);
        assertFalse(IMAService.getInstance().isReady());
        assertTrue(AccountStore.getDefault().getAccounts(accountType()).isEmpty());
        assertTrue(document.getManagedObjectContext().getObjects("User").result().isEmpty());
        // The server's token is only found invalid after running the app, so the loop runs it in
        // 20 ms steps for up to 5 seconds before the final check.
        long deadline = System.currentTimeMillis() + 5000;
        while (backend.isTokenValid(tokenKey) && System.currentTimeMillis() < deadline) {
            run(20);
        }
        assertFalse(backend.isTokenValid(tokenKey));
    }

    /**
     * Runs one availability check and returns three slots: 0 gets the system info on success, 1
     * the exception on error, 2 the callback object, so a test can add listeners afterwards.
     * idleUntil waits on done, which onComplete sets in either case.
     */
    private Object[] availability(IMAAvailabilityController controller) throws Exception {
        final Object[] outcome = new Object[3];
        final boolean[] done = new boolean[1];
        outcome[2] = controller.isSystemAvailable()
                .onResponse(new IMAAvailabilityController.OnResponseListener() {
                    @Override
                    public void onResponse(IMAAvailabilityController.IMASystemInfo systemInfo) {
                        outcome[0] = systemInfo;
                    }
                })
                .onError(new IMAAvailabilityController.OnErrorListener() {
                    @Override
                    public void onError(Exception e) {
                        outcome[1] = e;
                    }
                })
                .onComplete(new IMAAvailabilityController.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        done[0] = true;
                    }
                });
        idleUntil(done);
        return outcome;
    }

    @Test
    public void availabilityIsReadWithItsReason() throws Exception {
        // One controller, as the home screen keeps, asks anew each time.
        IMAAvailabilityController controller = new IMAAvailabilityController(app);
        assertTrue(((IMAAvailabilityController.IMASystemInfo) availability(controller)[0]).available);

        // At status 200 the reason reaches currentUnavailabilityReason unchanged.
        backend.setAvailability(false, "Maintenance en cours", 200);
        IMAAvailabilityController.IMASystemInfo info = (IMAAvailabilityController.IMASystemInfo) availability(controller)[0];
        assertFalse(info.available);
        assertEquals("Maintenance en cours", info.currentUnavailabilityReason);

        // At status 503 the check fails whatever the flag and reason: slot 0 stays null and slot 1
        // holds an exception.
        backend.setAvailability(true, "", 503);
        Object[] outcome = availability(controller);
        assertNull(outcome[0]);
        assertTrue(outcome[1] instanceof Exception);
        // A listener added once the answer is in still hears of the error.
        final Exception[] late = new Exception[1];
        ((IMAAvailabilityController.IMAAvailabilityCallback) outcome[2]).onError(new IMAAvailabilityController.OnErrorListener() {
            @Override
            public void onError(Exception e) {
                late[0] = e;
            }
        });
        // The short run gives the late listener time to be called; it must get the very exception
        // object the first listener got.
        run(50);
        assertEquals(outcome[1], late[0]);
    }

    @Test
    public void logLinesReachCrashlytics() {
        // A warning logged through SLF4J must show up in the Android log under the Crashlytics
        // tag; found is ORed over all items, so any matching line passes.
        LoggerFactory.getLogger(ServiceTest.class).warn("panel 42 unreachable");
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            found |= item.msg.contains("panel 42 unreachable");
        }
        assertTrue(found);
    }
}
