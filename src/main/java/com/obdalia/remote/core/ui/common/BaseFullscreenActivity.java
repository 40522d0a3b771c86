/*
 * Base activity that sets its window to full screen once it is created, so the status bar is
 * hidden; subclasses keep this only by calling super.onCreate.
 */
package com.obdalia.remote.core.ui.common;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen shown full screen, without the status bar.
 */
public class BaseFullscreenActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Empty here, so calling it has no effect unless a subclass overrides it.
	 */
	protected void sendAnalyticsScreen(String screenName)
	{
	}
}
