package com.selvara.rest2.support;

import android.content.Context;

import com.selvara.httpfetcher.HttpFetcher;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Replaces the User-Agent header of each request with the one HttpFetcher builds for the app.
 */
public class UserAgentInterceptor implements Interceptor {

	private final String userAgent;

	public UserAgentInterceptor(Context context) {
		this.userAgent = HttpFetcher.buildUserAgent(context.getApplicationContext());
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		if (userAgent == null) {
			return chain.proceed(chain.request());
		}
		return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
	}
}
