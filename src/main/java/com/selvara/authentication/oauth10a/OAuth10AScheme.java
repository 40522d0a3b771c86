/*
 * Authentication scheme named "oauth" that adds an OAuth 1.0a HMAC-SHA1 signed Authorization
 * header to httpclient requests. It needs no server challenge: parseChallenge ignores its input,
 * isComplete always returns true and isConnectionBased returns false, so authenticate can run
 * straight away. authenticate turns OAuth10ACredentials into a signpost consumer, unwraps a
 * RequestWrapper, signs the request and copies the resulting Authorization value into a new
 * header. OAuth10ASchemeFactory supplies the instances.
 */
package com.selvara.authentication.oauth10a;

import com.selvara.oauth.czmsebera.CommonsHttpOAuthConsumer;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.auth.AuthenticationException;
import cz.msebera.android.httpclient.auth.Credentials;
import cz.msebera.android.httpclient.auth.MalformedChallengeException;
import cz.msebera.android.httpclient.impl.auth.AuthSchemeBase;
import cz.msebera.android.httpclient.impl.client.RequestWrapper;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.util.CharArrayBuffer;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.signature.HmacSha1MessageSigner;

/**
 * OAuth 1.0a authentication scheme.
 * 
 */
public final class OAuth10AScheme extends AuthSchemeBase {

	public final static String SCHEME_NAME = "oauth";

	@Override
	protected final void parseChallenge(final CharArrayBuffer buffer,
			final int pos, final int len) throws MalformedChallengeException {
		// not challenge based
	}

	@Override
	public final String getParameter(final String name) {
		return null;
	}

	@Override
	public final String getRealm() {
		return null;
	}

	@Override
	public final String getSchemeName() {
		return SCHEME_NAME;
	}

	@Override
	public final boolean isComplete() {
		return true;
	}

	@Override
	public final boolean isConnectionBased() {
		return false;
	}

	@Override
	public final Header authenticate(final Credentials credentials,
			HttpRequest request) throws AuthenticationException {

		// Any other Credentials type, or null, fails here, because only OAuth10ACredentials
		// carries the key and secret pairs read below.
		if (!(credentials instanceof OAuth10ACredentials)) {
			throw new AuthenticationException("no valid credentials");
		}

		OAuth10ACredentials oauthCredentials = (OAuth10ACredentials) credentials;

		// create and sign OAuth request
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				oauthCredentials.getConsumerKey(),
				oauthCredentials.getConsumerSecret());
		consumer.setMessageSigner(new HmacSha1MessageSigner());
		consumer.setTokenWithSecret(oauthCredentials.getTokenKey(),
				oauthCredentials.getTokenSecret());

		oauth.signpost.http.HttpRequest req = null;
		// A RequestWrapper is replaced by the request it wraps, so the consumer signs the original
		// request object rather than the wrapper.
		if(request instanceof RequestWrapper) {
			request = ((RequestWrapper) request).getOriginal();
		}
		// add "Authorization" header
		try {
			// Each of signpost's three signing exceptions becomes an AuthenticationException that
			// keeps the original as its cause.
			req = consumer.sign(request);
		} catch (OAuthMessageSignerException e) {
			throw new AuthenticationException("cannot authenticate", e);
		} catch (OAuthExpectationFailedException e) {
			throw new AuthenticationException("cannot authenticate", e);
		} catch (OAuthCommunicationException e) {
			throw new AuthenticationException("cannot authenticate", e);
		}

		 // If the signed request has a missing or empty Authorization value, the method returns
		 // null instead of a header.
		 final String authorizationHeader = req.getHeader("Authorization"); 
		 return (authorizationHeader != null)&&(authorizationHeader.length() > 0) ? new BasicHeader("Authorization", authorizationHeader) : null; 

	}


}
