/*
 * Signpost OAuth consumer that signs OkHttp requests by wrapping each one in an adapter that
 * presents it as a signpost HttpRequest.
 */
package com.selvara.rest2.support;

import com.squareup.okhttp.Request;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;

public class OkHttpOAuthConsumer extends AbstractOAuthConsumer {
	private static final long serialVersionUID = 1L;

	public OkHttpOAuthConsumer(String consumerKey, String consumerSecret) {
		super(consumerKey, consumerSecret);
	}

	@Override
	protected HttpRequest wrap(Object request) {
		// Anything other than an OkHttp Request is refused with IllegalArgumentException.
		if (!(request instanceof Request)) {
			throw new IllegalArgumentException(
					"The default consumer expects requests of type java.net.HttpURLConnection");
		}

		return new OkHttpRequestAdapter((Request) request);
	}
}
