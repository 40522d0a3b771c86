/*
 * Package-private helper that BaseActivity creates and delegates to. It keeps the activity it
 * serves, opens the home screen while closing that activity, and checks whether an exception is an
 * HTTP error with a given status. Its lifecycle hooks are empty.
 */
package com.obdalia.remote.core.ui.common;

import android.app.Activity;
import android.content.Intent;

import com.obdalia.remote.core.service.IMADocument;
import com.obdalia.remote.core.ui.home.HomeActivity;
import com.selvara.rest2.ServiceFuture;

/** Helper class which extracts some common ActivityLifeCycle functionality */
class ActivityHelper
{
	private final Activity activity;

	ActivityHelper(Activity activity)
	{
		this.activity = activity;
	}

	void onStart()
	{
	}

	void onStop()
	{
	}

	void onDestroy()
	{
	}

	void presentHomeActivity(IMADocument document)
	{
		Intent intent = HomeActivity.makeIntent(activity, document);
		// CLEAR_TOP drops any activities above an existing home instance, and NEW_TASK starts it
		// as a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (activity != null) {
			activity.startActivity(intent);
			activity.finish();
		}
	}

	static boolean isHttpStatusCode(int status, Exception ex)
	{
		return status == getHttpErrorCode(ex);
	}

	/**
	 * Any exception other than ServiceFuture.HttpError, including null, yields 0, so
	 * isHttpStatusCode(401, null) is false.
	 */
	private static int getHttpErrorCode(Exception ex)
	{
		int errorCode = 0;
		if (ex instanceof ServiceFuture.HttpError)
		{
			errorCode = ((ServiceFuture.HttpError) ex).getCode();
		}
		return errorCode;
	}
}
