package com.obdalia.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.obdalia.remote.core.IMA;
import com.obdalia.remote.core.R;
import com.obdalia.remote.core.model.UserForm;
import com.obdalia.remote.core.service.IMAService;
import com.selvara.accountmanagement.AccountStore;
import com.selvara.orm.PersistentStoreCoordinator;
import com.selvara.rest2.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.List;
import java.util.Map;

import standin.ImaBackend;

/**
 * Runs the app as its manifest starts it, against a fresh back-end stand-in. Robolectric keeps the
 * app's static state from one test to the next, so it is reset first and the application's
 * onCreate runs again on this test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    protected ImaBackend backend;

    @Before
    public final void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        restartApp();
        startBackend();
    }

    /** Starts a new, empty back-end stand-in where the settings point. */
    protected void startBackend() throws Exception {
        Uri host = Uri.parse(app.getString(R.string.production_host_name));
        backend = ImaBackend.start(host.getPort(), app.getString(R.string.production_api_key), app.getString(R.string.production_api_secret));
    }

    /** Starts the app process anew: its memory is reset, what it stored stays. */
    protected void restartApp() throws Exception {
        setStatic(IMA.class, "didInit", false);
        set(IMAService.getInstance(), "mDocument", null);
        ((List<?>) get(IMAService.getInstance(), "observers")).clear();
        ((ThreadLocal<?>) get(AccountStore.getDefault(), "accountTypes")).remove();
        closeStores();
        ((IMARemoteApplication) app).onCreate();
    }

    @After
    public final void stopBackend() {
        backend.stop();
    }

    /** Closes the ORM's stores, which it keeps open by name for the whole process. */
    protected static void closeStores() {
        try {
            Map<?, ?> helpers = (Map<?, ?>) getStatic(PersistentStoreCoordinator.class, "openHelperRegistry");
            for (Object helper : helpers.values()) {
                ((SQLiteOpenHelper) helper).close();
            }
            helpers.clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the future settles, and returns its value or throws its error. */
    protected static <T> T await(Future<T> future) throws Exception {
        final Object[] outcome = new Object[2];
        final boolean[] done = new boolean[1];
        future.onResponse(new Future.OnResponseListener<T>() {
            @Override
            public void onResponse(T response) {
                outcome[0] = response;
            }
        }).onError(new Future.OnErrorListener() {
            @Override
            public void onError(Exception e) {
                outcome[1] = e;
            }
        }).onComplete(new Future.OnCompleteListener() {
            @Override
            public void onComplete() {
                done[0] = true;
            }
        });
        idleUntil(done);
        if (outcome[1] != null) {
            throw (Exception) outcome[1];
        }
        @SuppressWarnings("unchecked") T value = (T) outcome[0];
        return value;
    }

    /** Runs the main looper, letting background work post to it, until the flag is set. */
    protected static void idleUntil(boolean[] flag) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!flag[0]) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            step();
        }
    }

    /** Runs the main looper for the given time, as the app would run meanwhile. */
    protected static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Lets 5 ms pass, for the background threads and on the main looper's clock. */
    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        Thread.sleep(5);
    }

    /** Runs the app until the condition holds. */
    protected static void runUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            step();
        }
    }

    /** The form SettingsFragment sends for a new user. */
    protected static UserForm signUpForm(String firstName, String lastName, String username) {
        UserForm form = new UserForm(null);
        form.setValueForProperty(lastName, "lastName");
        form.setValueForProperty(firstName, "firstName");
        form.setValueForProperty("", "email");
        form.setValueForProperty(null, "avatar");
        form.setValueForProperty(true, "tcuAccepted");
        form.setValueForProperty(username, "username");
        form.setValueForProperty("password-of-" + username, "password");
        if (!form.isValid()) {
            throw new AssertionError(form.getReadableValidationExceptions());
        }
        return form;
    }

    /** Signs up through IMAService, then bootstraps, as SettingsFragment does. */
    protected IMAService.BootstrapState signUp(String firstName, String lastName, String username) throws Exception {
        await(IMAService.getInstance().login(app, signUpForm(firstName, lastName, username)));
        return await(IMAService.getInstance().bootstrap(app));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
