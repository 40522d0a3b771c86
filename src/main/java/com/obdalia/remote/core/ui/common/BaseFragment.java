/*
 * Base fragment that gives subclasses the same background-setting fallback as BaseActivity and a
 * 401 check delegated to ActivityHelper.
 */
package com.obdalia.remote.core.ui.common;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected final void setBackgroundOfView(View v, Drawable drawable)
	{
		try
		{
			// Falls back to setBackgroundDrawable when setBackground is missing at runtime, before
			// API 16.
			v.setBackground(drawable);
		}
		catch (NoSuchMethodError e)
		{
			v.setBackgroundDrawable(drawable);
		}
	}

	protected boolean is401Error(boolean status, Exception ex)
	{
		return ActivityHelper.isHttpStatusCode(401, ex);
	}
}
