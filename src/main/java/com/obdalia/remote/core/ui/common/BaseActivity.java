/*
 * Base activity that creates an ActivityHelper in onCreate and forwards the start, stop and
 * destroy callbacks to it. It exposes shared helpers to subclasses: opening the home screen,
 * detecting an HTTP 401 error, hiding the soft keyboard, and API-level fallbacks for view
 * backgrounds and all-caps text. The resume, pause and activity-result overrides only call through
 * to the superclass.
 */
package com.obdalia.remote.core.ui.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obdalia.remote.core.service.IMADocument;

public class BaseActivity extends AppCompatActivity
{
	private ActivityHelper activityHelper;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The helper exists only after this point, so onStart, onStop, onDestroy and
		// presentHomeActivity depend on onCreate having run first.
		activityHelper = new ActivityHelper(this);
	}

	protected void sendAnalyticsScreen(String screenName)
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();
		activityHelper.onStart();
	}

	@Override
	public void onStop()
	{
		// Teardown hooks run before the superclass call, the reverse of onStart, where the helper
		// runs after it.
		activityHelper.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		activityHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		View view = this.getCurrentFocus();
		// With no focused view there is no window token to close the keyboard against, so the
		// method returns without acting.
		if (view == null)
		{
			return;
		}

		// HIDE_NOT_ALWAYS leaves the keyboard open if the user explicitly forced it to show.
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected final void setBackgroundOfView(View v, Drawable drawable)
	{
		// setBackground exists from API 16. On older runtimes the call throws NoSuchMethodError,
		// and the older setBackgroundDrawable is used instead.
		try
		{
			v.setBackground(drawable);
		}
		catch (NoSuchMethodError e)
		{
			v.setBackgroundDrawable(drawable);
		}
	}

	protected boolean is401Error(Exception ex)
	{
		// True only when ex is a ServiceFuture.HttpError whose code is 401.
		return ActivityHelper.isHttpStatusCode(401, ex);
	}

	protected void presentHomeActivity(IMADocument document)
	{
		activityHelper.presentHomeActivity(document);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected final void setAllCapsOfTextView(TextView textView, @SuppressWarnings("SameParameterValue") boolean capsEnabled)
	{
		try
		{
			// On runtimes without setAllCaps the error is swallowed and the text keeps its case.
			textView.setAllCaps(capsEnabled);
		}
		catch (NoSuchMethodError ignored)
		{
		}
	}
}
