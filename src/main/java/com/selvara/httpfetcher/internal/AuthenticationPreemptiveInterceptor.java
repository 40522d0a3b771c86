package com.selvara.httpfetcher.internal;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.auth.AuthScheme;
import cz.msebera.android.httpclient.auth.AuthSchemeRegistry;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.AuthState;
import cz.msebera.android.httpclient.auth.Credentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.protocol.ClientContext;
import cz.msebera.android.httpclient.protocol.ExecutionContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.util.List;

/**
 * Helper class used to pre-emptively set the right authentication header
 */
public final class AuthenticationPreemptiveInterceptor implements HttpRequestInterceptor {

    /**
     * Before sending, finds the first preferred scheme that has credentials for the target host,
     * port, realm and scheme name. It adds that scheme's authentication header so the request
     * carries credentials up front.
     */
    public final void process(
            HttpRequest request,
            HttpContext context) throws HttpException, IOException {
        // The string keys must match the attribute names stored in the context, or the lookups
        // return null.
        AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            // If no auth scheme has been established yet, add preemptive authorization
            if (authState == null || authState.getAuthScheme() == null) {
                HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
                AuthSchemeRegistry authSchemeRegistry = (AuthSchemeRegistry) context.getAttribute(ClientContext.AUTHSCHEME_REGISTRY);


                // Obtain authentication scheme preferences
                List<?> authPrefs = (List<?>) context.getAttribute(ClientContext.AUTH_SCHEME_PREF);

                // Without a preference list, no header is added.
                if (authPrefs != null) {
                    // Process authentication schemes in order of preference
                    for (Object id: authPrefs) {
                        // Ids are looked up by their string form; ids unknown to the registry are
                        // skipped.
                        AuthScheme authScheme = authSchemeRegistry.getAuthScheme(id.toString(), request.getParams());
                        if (authScheme != null) {
                            Credentials credentials = credsProvider.getCredentials(new AuthScope( targetHost.getHostName(), targetHost.getPort(), authScheme.getRealm(), authScheme.getSchemeName() ) );
                            // Schemes with no matching credentials fall through to the next
                            // preference.
                            if (credentials != null) {
                                // Scheme and credentials are stored, when the context has an auth
                                // state, before the check below, so a connection-based scheme is
                                // recorded even when no header is added.
                                if (authState != null) {
                                    authState.setAuthScheme(authScheme);
                                    authState.setCredentials(credentials);
                                }
                                if ((authState == null || authState.getAuthScope() == null) &&
                                        authScheme.isConnectionBased()) {
                                    // connection-based scheme without an auth scope: don't set the auth header
                                    break;
                                }
                                request.addHeader(authScheme.authenticate( credentials,request));
                                // Only the first matching scheme is applied.
                                break;
                            }
                        }
                    }
                }
            }
    }
}
