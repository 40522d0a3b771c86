/*
 * Adds an OAuth signature in the network chain: the consumer signs the chain's request and the
 * signed OkHttp request is unwrapped and sent on. A signing failure becomes an IOException, so
 * OkHttp reports it as a call failure.
 */
package com.selvara.rest2.support;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import oauth.signpost.exception.OAuthException;

/**
 * Signs each request with the consumer and proceeds with the signed request.
 */
public class OAuthNetworkInterceptor implements Interceptor {

	private final OkHttpOAuthConsumer consumer;

	public OAuthNetworkInterceptor(OkHttpOAuthConsumer consumer) {
		this.consumer = consumer;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		final Request signed;
		try {
			// Locking the consumer makes concurrent calls that share it sign one at a time.
			synchronized (consumer) {
				signed = (Request) consumer.sign(chain.request()).unwrap();
			}
		} catch (OAuthException e) {
			throw new IOException("cannot sign request: " + e.getLocalizedMessage(), e);
		}
		return chain.proceed(signed);
	}
}
