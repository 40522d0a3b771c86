package com.obdalia.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives the app's screens as the system would: each activity it starts is created and shown on
 * top, each one that finishes is closed, and a result it sets goes back to the one that asked.
 */
public abstract class UiTestCase extends AppTestCase {

    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        boolean visible;
    }

    private final Deque<Screen> screens = new ArrayDeque<>();
    /** What the app asked of the system's own screens, oldest first, and who asked. */
    protected final List<ShadowActivity.IntentForResult> systemRequests = new ArrayList<>();
    private final List<Activity> systemRequesters = new ArrayList<>();

    /** Answers the oldest request to a system screen, as that screen would. */
    protected void answerSystemRequest(int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = systemRequests.remove(0);
        shadowOf(systemRequesters.remove(0)).receiveResult(request.intent, resultCode, data);
    }

    @After
    public final void closeScreens() {
        while (!screens.isEmpty()) {
            close(screens.pop());
        }
    }

    /** Starts an activity on top, as a launcher or a link would. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A launch(Intent intent) throws Exception {
        open(intent, -1);
        return (A) screen();
    }

    /** The activity on screen. */
    protected Activity screen() {
        return screens.peek().controller.get();
    }

    /** Recreates the activity on screen, as a rotation would; what it asked of the system answers the new one. */
    protected void recreate() {
        Activity old = screen();
        screens.peek().controller.recreate();
        Collections.replaceAll(systemRequesters, old, screen());
    }

    /** Runs the app, following its screens, until the condition holds. */
    protected void runAppUntil(final Callable<Boolean> condition) throws Exception {
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                followScreens();
                return condition.call();
            }
        });
    }

    /** Runs the app, following its screens, until an activity of that class is on screen. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A runAppUntilScreen(final Class<A> type) throws Exception {
        runAppUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(screen());
            }
        });
        return (A) screen();
    }

    /** Runs the app, following its screens, for the given time. */
    protected void runApp(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        runAppUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    private void followScreens() throws Exception {
        while (true) {
            ShadowActivity.IntentForResult started = screens.isEmpty() ? null : shadowOf(screen()).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() == null) {
                // A screen of the system (a chooser, the settings): the test answers for it.
                systemRequests.add(started);
                systemRequesters.add(screen());
                continue;
            }
            if (started != null) {
                open(started.intent, started.requestCode);
                continue;
            }
            Screen top = screens.peek();
            if (top != null && top.controller.get().isFinishing()) {
                screens.pop();
                close(top);
                Screen previous = screens.peek();
                if (previous != null) {
                    if (top.requestCode >= 0) {
                        shadowOf(previous.controller.get()).receiveResult(top.intent,
                                shadowOf(top.controller.get()).getResultCode(), shadowOf(top.controller.get()).getResultIntent());
                    }
                    previous.controller.restart().resume().visible();
                    previous.visible = true;
                }
                continue;
            }
            return;
        }
    }

    private void open(Intent intent, int requestCode) throws Exception {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!screens.isEmpty()) {
                close(screens.pop());
            }
        } else if (!screens.isEmpty() && screens.peek().visible) {
            screens.peek().controller.pause().stop();
            screens.peek().visible = false;
        }
        // Screens below that finished themselves are gone.
        for (Iterator<Screen> it = screens.iterator(); it.hasNext(); ) {
            Screen below = it.next();
            if (below.controller.get().isFinishing()) {
                it.remove();
                close(below);
            }
        }
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screen.visible = true;
        screens.push(screen);
    }

    private static void close(Screen screen) {
        if (screen.visible) {
            screen.controller.pause().stop();
            screen.visible = false;
        }
        screen.controller.destroy();
    }

    /** The texts shown on screen, in a dialog over it included. */
    protected List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(screen().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected void click(int id) {
        View view = screen().findViewById(id);
        if (!view.isEnabled()) {
            throw new AssertionError("the view is disabled");
        }
        view.performClick();
    }
}
