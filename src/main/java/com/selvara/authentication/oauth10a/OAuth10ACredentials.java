/*
 * Mutable holder for the four OAuth 1.0a strings (consumer key and secret, plus the user's token
 * and token secret), presented to httpclient as a Credentials object. OAuth10AScheme.authenticate
 * accepts only this type and reads all four getters to build its signing consumer.
 */
package com.selvara.authentication.oauth10a;

import cz.msebera.android.httpclient.auth.Credentials;

import java.security.Principal;

/**
 * A set of credentials consisting of a consumer key and a shared
 * secret and the consuming user's token plus secret.
 * 
 */
public final class OAuth10ACredentials implements Credentials {

	private String consumerKey = null;

	private String consumerSecret = null;

	private String tokenKey = null;

	private String tokenSecret = null;

	public OAuth10ACredentials(final String consumerKey,
			final String consumerSecret, final String token,
			final String tokenSecret) {

		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		// The constructor's token argument is stored in tokenKey, which getTokenKey and
		// setTokenKey expose.
		this.tokenKey = token;
		this.tokenSecret = tokenSecret;

	}

	public final String getConsumerKey() {
		return this.consumerKey;
	}

	public final void setConsumerKey(final String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public final String getConsumerSecret() {
		return this.consumerSecret;
	}

	public final void setConsumerSecret(final String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public final String getTokenKey() {
		return this.tokenKey;
	}

	public final void setTokenKey(final String tokenKey) {
		this.tokenKey = tokenKey;
	}

	public final String getTokenSecret() {
		return this.tokenSecret;
	}

	public final void setTokenSecret(final String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	/**
	 * Both Credentials methods return null, so the secrets are reachable only through the typed
	 * getters above.
	 */
	@Override
	public final String getPassword() {
		return null;
	}

	@Override
	public final Principal getUserPrincipal() {
		return null;
	}

}
