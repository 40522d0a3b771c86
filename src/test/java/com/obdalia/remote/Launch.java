package com.obdalia.remote;

import android.content.Intent;

import com.obdalia.remote.core.ui.TransientActivity;

import org.junit.Test;

/**
 * Starts the app in its host: the back-end stand-in is up, Robolectric creates the application as
 * the manifest declares it, and the launcher activity runs for a few seconds, its screens followed.
 * Prints the activity on screen and its visible texts. Run with: mvn -B test -Dtest=Launch
 */
public class Launch extends UiTestCase {

    @Test
    public void launch() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, TransientActivity.class));
        runApp(3000);
        System.out.println("On screen: " + screen().getClass().getName());
        for (String text : visibleTexts()) {
            System.out.println("  " + text);
        }
    }
}
