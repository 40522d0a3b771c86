/*
 * Reports whether the device runs Android Lollipop (API 21) or later.
 */
package com.obdalia.remote.core.ui.utils;

import android.os.Build;

public class OSUtils {

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
