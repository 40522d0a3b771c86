package com.selvara.httpfetcher;

import cz.msebera.android.httpclient.auth.AuthSchemeFactory;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.Credentials;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Factory for <code>HttpFetcher</code>.
 * Use this factory to share configuration of your <code>HttpFetcher</code> instances over your application.
 * </p>
 * 
 * <p>
 * This factory is a singleton because default configuration is global to the application.
 * </p>
 * 
 * <p>
 * A typical use is setting up credentials for basic (shared) authentication:
 * </p>
 * 
 * <pre>
 * HttpFetcherFactory factory = HttpFetcherFactory.getInstance();
 * factory.registerCredentials(AuthScope.ANY, new UsernamePasswordCredentials(&quot;foo&quot;, &quot;bar&quot;));
 * </pre>
 * 
 * <p>
 * Now you can get an HTTP instance preconfigured:
 * </p>
 * 
 * <pre>
 * HttpFetcher fetcher = factory.getHttpFetcher();
 * </pre>
 */
public final class HttpFetcherFactory {
    /**
     * The factory only stores settings; each getHttpFetcher replays them onto a new fetcher, so
     * later changes do not reach fetchers already created.
     */
    private final Map<AuthScope, Credentials> registeredCredentials = new HashMap<AuthScope, Credentials>();
    private final Map<String, AuthSchemeFactory> registeredAuthSchemes = new HashMap<String, AuthSchemeFactory>();
    private final Map<String, String> registeredHeaders = new HashMap<String, String>();
    private String[] authSchemesOrder = null;
    private String userAgent = null;
    private CookieStore cookieStore = null;
    private boolean enableLogger = false;
    private boolean enableGzip = true;
    private SSLSocketFactory sslSocketFactory = null;

    private HttpFetcherFactory() { /* singleton */ }

    private static class SingletonHolder {
        /**
         * Created on first getInstance, when the holder class loads; class initialization makes
         * this thread-safe without locking.
         */
        private static final HttpFetcherFactory instance = new HttpFetcherFactory();
    }

    /**
     * Gets an instance of HttpFetcherFactory.
     * 
     * @return HttpFetcherFactory instance
     */
    public static HttpFetcherFactory getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Gets an instance of HttpFetcher with what you've configured using this factory.
     * 
     * @return HttpFetcher instance
     */
    public final HttpFetcher getHttpFetcher() {
        // Built with the default client so httpContext exists; setCookieStore and
        // registerAuthSchemesOrder below depend on it.
        final HttpFetcher httpFetcher = new HttpFetcher();

        // enable HTTP traffic logger
        HttpFetcher.enableLog(this.enableLogger);

        for (Map.Entry<AuthScope, Credentials> entry : this.registeredCredentials.entrySet()) {
            httpFetcher.registerCredentials(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, AuthSchemeFactory> entry : this.registeredAuthSchemes.entrySet()) {
            httpFetcher.registerAuthScheme(entry.getKey(), entry.getValue());
        }

        if (this.authSchemesOrder != null) {
            // The array is passed on by reference, so later changes the caller makes to it reach
            // this and future fetchers.
            httpFetcher.registerAuthSchemesOrder(this.authSchemesOrder);
        }

        // Headers are copied now; registerHeader calls made later only reach fetchers created
        // after them.
        for (Map.Entry<String, String> entry : this.registeredHeaders.entrySet()) {
            httpFetcher.addHeader(entry.getKey(), entry.getValue());
        }

        if (this.sslSocketFactory != null) {
            // Replaces the default https scheme on the new client.
            httpFetcher.setSSLSocketFactory(sslSocketFactory);
        }

        if (this.userAgent != null) {
            httpFetcher.setUserAgent(this.userAgent);
        }

        if (this.cookieStore != null) {
            httpFetcher.setCookieStore(cookieStore);
        }

        // Always applied, so the fetcher's own default is replaced by this factory's value.
        httpFetcher.enableGzip(this.enableGzip);

        return httpFetcher;
    }

    /**
     * Sets default credentials for the given scope.
     * 
     * @param authScope authentication scope
     * @param credentials credentials
     */
    public final void registerCredentials(AuthScope authScope, Credentials credentials) {
        this.registeredCredentials.put(authScope, credentials);
    }

    /**
     * Removes default credentials for the given scope.
     * 
     * @param authScope authentication scope
     */
    public final void unregisterCredentials(AuthScope authScope) {
        this.registeredCredentials.remove(authScope);
    }

    /**
     * Registers (and enables) a new authentication scheme factory with a scheme name.
     * 
     * @param name authentication scheme name
     * @param authSchemeFactory authentication scheme factory
     */
    public final void registerAuthScheme(String name, AuthSchemeFactory authSchemeFactory) {
        this.registeredAuthSchemes.put(name, authSchemeFactory);
    }

    /**
     * Unregisters an authentication scheme.
     * 
     * @param name authentication scheme name
     */
    public final void unregisterAuthScheme(String name) {
        this.registeredAuthSchemes.remove(name);
    }

    /**
     * Configures authentication schemes order.
     * 
     * @param authSchemesOrder authentication schemes order
     */
    public final void registerAuthSchemesOrder(String[] authSchemesOrder) {
        // Kept by reference, not copied.
        this.authSchemesOrder = authSchemesOrder;
    }

    /**
     * Adds custom HTTP headers to all HTTP requests made with this factory.
     * 
     * @param name header name
     * @param value header value
     */
    public final void registerHeader(String name, String value) {
        this.registeredHeaders.put(name, value);
    }

    /**
     * Removes an HTTP header.
     * 
     * @param name header name
     */
    public final void unregisterHeader(String name) {
        this.registeredHeaders.remove(name);
    }

    /**
     * <p>
     * Sets the SSLSocketFactory used by the underlying HTTP client to establish an HTTPS connection.
     * The SSLSocketFactory is initialized with a SSLContext which can be set up with the TrustManager of your choice.
     * </p>
     * 
     * @param sslSocketFactory The SSLSocketFactory used for creating an HTTPS session with the server and do the SSL
     * handshake
     */
    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Sets the User-Agent.
     * 
     * @param userAgent The User-Agent string to use in all further requests
     */
    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Unsets the User-Agent.
     */
    public final void unsetUserAgent() {
        // Fetchers created later fall back to the default HTTPFetcher User-Agent.
        this.userAgent = null;
    }

    /**
     * Sets the {@link CookieStore} object.
     * 
     * @param cookieStore cookie storage
     */
    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    /**
     * Unsets the {@link CookieStore} object.
     */
    public void unsetCookieStore() {
        // Fetchers created later have no cookie store set in their context.
        this.cookieStore = null;
    }

    /**
     * Enables the HTTP traffic logger.
     * This can be helpful for debugging but also slow down requests.
     * It is disabled by default.
     * It sets the {@link #enableGzip} option to the opposite value.
     * @param enableLogger value {@code true} to enable the logger and {@code false} to disable it for this factory.
     */
    public final void setEnableLogger(boolean enableLogger) {
        this.enableLogger = enableLogger;
        // Enabling the logger turns gzip off and disabling it turns gzip back on, overriding an
        // earlier setEnableGzip; call setEnableGzip afterwards to keep a different value.
        setEnableGzip(!enableLogger);
    }

    /**
     * Enables the client side gzip compression.
     * By default, the compression is enabled.
     * This involves for the server to support the gzip compression.
     * @param enableGzip value {@code true} to enable the gzip compression and {@code false} to disable it and still using
     * plain text traffic between the server and the client.
     */
    public final void setEnableGzip(boolean enableGzip) {
        this.enableGzip = enableGzip;
    }
}
