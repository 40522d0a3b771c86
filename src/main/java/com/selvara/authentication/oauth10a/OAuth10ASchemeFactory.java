/*
 * Hands httpclient a new OAuth10AScheme on every newInstance call and ignores the HttpParams, so
 * the "oauth" scheme can be registered through a factory.
 */
package com.selvara.authentication.oauth10a;

import cz.msebera.android.httpclient.auth.AuthScheme;
import cz.msebera.android.httpclient.auth.AuthSchemeFactory;
import cz.msebera.android.httpclient.params.HttpParams;

/**
 * OAuth 1.0a authentication scheme factory.
 * 
 */
public final class OAuth10ASchemeFactory implements AuthSchemeFactory {

	@Override
	public final AuthScheme newInstance(final HttpParams params) {
		return new OAuth10AScheme();
	}

}
