package com.selvara.logutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Logs through android.util.Log. Works before initialize, which only decides whether verbose and
 * debug lines are kept (they are dropped in a release build). Null messages are logged as "null".
 */
public final class Log {

	private static boolean debug = true;

	private Log() {
	}

	public static void initialize(final Context context) {
		debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void v(final String tag, final String message) {
		if (debug) {
			android.util.Log.v(tag, String.valueOf(message));
		}
	}

	public static void d(final String tag, final String message) {
		if (debug) {
			android.util.Log.d(tag, String.valueOf(message));
		}
	}

	public static void i(final String tag, final String message) {
		android.util.Log.i(tag, String.valueOf(message));
	}

	public static void w(final String tag, final String message) {
		android.util.Log.w(tag, String.valueOf(message));
	}

	public static void e(final String tag, final String message) {
		android.util.Log.e(tag, String.valueOf(message));
	}
}
