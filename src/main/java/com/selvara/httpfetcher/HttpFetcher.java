package com.selvara.httpfetcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.selvara.httpfetcher.internal.AsyncHttpRequest;
import com.selvara.httpfetcher.internal.AuthenticationPreemptiveInterceptor;
import com.selvara.httpfetcher.internal.RetryHandler;
import com.selvara.httpfetcher.internal.SyncHttpRequest;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.auth.AuthSchemeFactory;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.Credentials;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.client.params.ClientPNames;
import cz.msebera.android.httpclient.client.protocol.ClientContext;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.HttpEntityWrapper;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.protocol.SyncBasicHttpContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Main interface for HTTP requests/responses.
 * </p>
 */
public final class HttpFetcher {
    private static final Logger logger = LoggerFactory.getLogger(HttpFetcher.class);

    /**
     * Goes into the default User-Agent, which reads HTTPFetcher/1.0 (com.selvara).
     */
    private static final String VERSION = "1.0";

    /** Default socket timeout (in milliseconds) */
    private static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;

    /** Default socket buffer size (in bytes) */
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;

    /** Default number of retry attempts */
    private static final int DEFAULT_MAX_RETRIES = 5;

    /** Thread pool used to run asynchronous requests */
    private ThreadPoolExecutor threadPool = null;

    /** Map containing currently pending requests, keyed by originating context */
    private Map<Context, List<WeakReference<Future<?>>>> requestMap = null;

    /** Map containing client default headers */
    private Map<String, String> clientHeaderMap = null;

    /** Default HTTP client we use */
    private DefaultHttpClient httpClient = null;

    /** HTTP Context we use to store the authentication information (cookies) */
    private HttpContext httpContext = null;

    /** <code>true</code> if we want to gzip the HTTP traffic between the client and the server */
    private boolean enableGzip = true;

    /**
     * <p>
     * Constructor which instanciates the library with a given {@link DefaultHttpClient}
     * object. If <code>null</code> is given, a default {@link HttpClient} and {@link HttpContext} are created.
     * </p>
     */
    public HttpFetcher(DefaultHttpClient httpClient) {
        // A supplied client is used as is. The setup below, including httpContext, the header and
        // gzip interceptors, retries and preemptive auth, happens only when null is passed. The
        // cookie-store and scheme-order methods dereference httpContext, so they need an instance
        // built that way.
        this.httpClient = httpClient;

        if (this.httpClient == null) {
            // Setup default HTTP parameters
            final HttpParams httpParams = new BasicHttpParams();
            // With stale checks off, a pooled connection the server already closed is not probed
            // before reuse, so the closure only shows up when a request uses it.
            HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
            // The same 60 000 ms limit applies to connecting and to each read.
            HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);
            HttpConnectionParams.setSocketBufferSize(httpParams, DEFAULT_SOCKET_BUFFER_SIZE);
            // Redirects are followed automatically, including chains that revisit a URL already
            // seen.
            httpParams.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
            httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setUserAgent(httpParams, "HTTPFetcher/" + VERSION + " (com.selvara)");

            // Setup default schemes
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // The pool threads share this one client, so its connection manager has to be the
            // thread-safe one.
            final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            // The synchronized wrapper lets pool threads read and write shared attributes such as
            // the cookie store at the same time.
            this.httpContext = new SyncBasicHttpContext(new BasicHttpContext());
            this.httpClient = new DefaultHttpClient(manager, httpParams);

            // Runs for every request sent through this client and reads enableGzip and
            // clientHeaderMap at send time, so later changes apply to later requests.
            // clientHeaderMap is assigned at the end of the constructor, before any request can
            // run.
            this.httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                @Override
                public final void process(final HttpRequest request, final HttpContext httpContext) {
                    // An Accept-Encoding header already set on the request is left alone.
                    if (enableGzip && !request.containsHeader("Accept-Encoding")) {
                        request.addHeader("Accept-Encoding", "gzip");
                    }
                    for (String key : clientHeaderMap.keySet()) {
                        // addHeader appends, so a name already on the request ends up with two
                        // values. Map keys are case-sensitive, so content-type and Content-Type
                        // would both be sent.
                        request.addHeader(key, clientHeaderMap.get(key));
                    }
                }
            });

            this.httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
                @Override
                public final void process(final HttpResponse response, final HttpContext httpContext) {
                    // With gzip off, a gzip body the server sends anyway reaches the caller still
                    // compressed.
                    if (!enableGzip) { return; }
                    final HttpEntity entity = response.getEntity();

                    if (entity == null) { return; }

                    final Header encoding = entity.getContentEncoding();

                    // Wrap gzip-encoded bodies so they are uncompressed when read
                    if (encoding != null) {
                        for (HeaderElement element : encoding.getElements()) {
                            // Encoding names match case-insensitively; any other encoding is
                            // passed through untouched.
                            if (element.getName().equalsIgnoreCase("gzip")) {
                                // Replacing the entity makes every later reader of this response
                                // get decompressed bytes.
                                response.setEntity(new InflatingEntity(response.getEntity()));
                                return;
                            }
                        }
                    }
                }
            });

            // Up to 5 retries of a failed request, as decided by RetryHandler.
            this.httpClient.setHttpRequestRetryHandler(new RetryHandler(DEFAULT_MAX_RETRIES));

            // Preemptive auth is switched on only for the default client built here.
            this.setAuthenticationPreemptive(true);
        }

        // One fixed pool of 5 threads runs all asynchronous requests; a sixth waits in the queue
        // until a thread frees up. The cast holds because newFixedThreadPool returns a
        // ThreadPoolExecutor.
        this.threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);

        // We use WeakHashMap here so entries are garbage collected when there
        // is no more reference to the context
        this.requestMap = new WeakHashMap<Context, List<WeakReference<Future<?>>>>();
        // Read by pool threads while addHeader may write.
        clientHeaderMap = new ConcurrentHashMap<String, String>();
    }

    public HttpFetcher() {
        this(null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public final HttpClient getHttpClient() {
        return this.httpClient;
    }

    @SuppressWarnings("UnusedDeclaration")
    public final HttpContext getHttpContext() {
        return httpContext;
    }

    /**
     * <p>
     * Uses preemptive pre-authentication when requests are sent.
     * </p>
     *
     * <p>
     * By default <code>httpclient</code> does not use preemptive pre-authentication (it waits for a response back
     * from the server before it sends credentials back)
     * </p>
     *
     * @param enable <code>true</code> to enable the feature and <code>false</code> to disable it
     */
    public final void setAuthenticationPreemptive(boolean enable) {
        // Each call with true adds another interceptor instance; false removes every interceptor
        // of that class.
        if (enable) {
            this.httpClient.addRequestInterceptor(new AuthenticationPreemptiveInterceptor());
        } else {
            this.httpClient.removeRequestInterceptorByClass(AuthenticationPreemptiveInterceptor.class);
        }
    }

    /**
     * <p>
     * Sets the default cookie store for this HTTP manager.
     * </p>
     *
     * @param store The default cookie store to use
     */
    public final void setCookieStore(CookieStore store) {
        // http.cookie-store is the context key HttpClient reads, so the store is used by every
        // request that runs with this context. Needs httpContext, which exists only for
        // default-built instances.
        httpContext.setAttribute(ClientContext.COOKIE_STORE, store);
    }

    /**
     * <p>
     * Returns the current cookie store for this HTTP manager.
     * </p>
     */
    public final CookieStore getCookieStore() {
        // Null until setCookieStore has been called on this instance.
        return (CookieStore) this.httpContext.getAttribute(ClientContext.COOKIE_STORE);
    }

    /**
     * <p>
     * Sets the thread pool for this HTTP manager.
     * </p>
     *
     * @param threadPool The thread pool to use
     */
    public final void setThreadPool(ThreadPoolExecutor threadPool) {
        // Affects only requests submitted afterwards; the previous pool is not shut down and keeps
        // running what it already holds.
        this.threadPool = threadPool;
    }

    /**
     * <p>
     * Sets the User-Agent.
     * </p>
     *
     * @param userAgent The User-Agent string to use in all further requests
     */
    @SuppressWarnings("UnusedDeclaration")
    public final void setUserAgent(String userAgent) {
        // Writes to the client's shared parameters, so every later request through this client
        // carries the new value.
        HttpProtocolParams.setUserAgent(this.httpClient.getParams(), userAgent);
    }

    /**
     * <p>
     * Sets the timeout for all new request.
     * </p>
     *
     * @param timeout The connect/socket timeout to use in all further requests
     */
    public final void setTimeout(int timeout) {
        final HttpParams httpParams = this.httpClient.getParams();
        // One value in milliseconds covers waiting for a pooled connection, connecting and
        // reading; e.g. 15000 gives each step up to 15 s.
        ConnManagerParams.setTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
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
    @SuppressWarnings("UnusedDeclaration")
    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        // Registering https again replaces the earlier scheme, including the default one.
        this.httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslSocketFactory, 443));
    }

    /**
     * <p>
     * Adds a HTTP header to all further requests.
     * </p>
     * 
     * <pre>
     * httpMgr.addHeader(&quot;content-type&quot;, &quot;application/json&quot;);
     * </pre>
     * 
     * @param key The key of the HTTP header
     * @param value The value of the HTTP header
     */
    public final void addHeader(String key, String value) {
        // A second put with the same key replaces the value. Keys compare case-sensitively, so
        // differently cased names are both sent.
        clientHeaderMap.put(key, value);
    }

    /**
     * <p>
     * Sets the authentication on all future requests from this request manager. This only handles Basic authentication.
     * </p>
     * 
     * <pre>
     * httpMgr.setBasicAuth(&quot;johndoe&quot;, &quot;password&quot;);
     * </pre>
     * 
     * @param username The username
     * @param password The password
     */
    public final void setBasicAuth(String username, String password) {
        // AuthScope.ANY matches every host, port and realm.
        setBasicAuth(username, password, AuthScope.ANY);
    }

    /**
     * <p>
     * Sets the authentication on all future requests from the given host and port.
     * </p>
     * 
     * <pre>
     * Integer port = 8080;
     * AuthScope scope = new AuthScope(&quot;10.10.10.10&quot;, port);
     * httpMgr.setBasicAuth(&quot;johndoe&quot;, &quot;password&quot;, scope);
     * </pre>
     * 
     * @param username The username
     * @param password The password
     * @param scope The authentication scope (domain, port)
     */
    public final void setBasicAuth(String username, String password, AuthScope scope) {
        final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
        // Replaces any credentials stored earlier for an equal scope.
        this.httpClient.getCredentialsProvider().setCredentials(scope, credentials);
    }

    /**
     * <p>
     * Cancels all pending (not finished) request bound to the given {@link Context} instance.
     * </p>
     * <p>
     * Pass in <code>true</code> to interrupt the request which might be running with a given handler callback
     * </p>
     *
     * @param context The {@link Context} instance from which you want to cancel pending requests
     * @param mayInterruptIfRunning <code>true</code> if the thread executing this task should be interrupted; otherwise,
     * in-progress tasks are allowed to complete
     */
    public final void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        // Only requests sent with this context are tracked; ones sent with a null context cannot
        // be cancelled here.
        List<WeakReference<Future<?>>> requestList = requestMap.get(context);
        if (requestList != null) {
            for (WeakReference<Future<?>> requestRef : requestList) {
                // The pool holds each task until it finishes, so a cleared reference means that
                // request is already done.
                Future<?> request = requestRef.get();
                if (request != null) {
                    // Cancelling a Future that already completed does nothing.
                    request.cancel(mayInterruptIfRunning);
                }
            }
        }
        // The whole list is dropped; later requests for the same context start a new one.
        requestMap.remove(context);
    }

    /**
     * <p>
     * Sends a request to an URL and let you process the {@link HttpResponse}.
     * </p>
     * <p>
     * Returns an {@link HttpResponse} synchronously.
     * </p>
     *
     * @param uriRequest The {@link cz.msebera.android.httpclient.client.methods.HttpGet} instance (or POST, DELETE, etc)
     * with the URL and (optional) parameters you want to send.
     * @return HttpResponse instance
     * @throws HttpFetcherException If a problem happened while processing the HTTP request
     * @see {@link cz.msebera.android.httpclient.HttpResponse}
     */
    public final HttpResponse sendRequest(HttpUriRequest uriRequest) throws HttpFetcherException {
        // No context is passed, so nothing is tracked; contentType is not used on the synchronous
        // path anyway.
        return HttpFetcher.this.sendRequest(null, this.httpClient, httpContext, uriRequest, null);
    }

    /**
     * <p>
     * Sends a request to an URL and let you process the {@link HttpResponse}.
     * </p>
     * <p>
     * Returns an {@link HttpResponse} synchronously.
     * </p>
     *
     * @param context The {@link Context} instance from which the request is initiated (mainly an
     * {@link android.app.Activity} or an {@link android.app.Application})
     * @param uriRequest The {@link cz.msebera.android.httpclient.client.methods.HttpGet} instance (or POST, DELETE, etc)
     * with the URL and (optional) parameters you want to send.
     * @param contentType The content type of the payload you are sending (unused for synchronous requests).
     * @return HttpResponse instance
     * @throws HttpFetcherException If a problem happened while processing the HTTP request
     * @see {@link cz.msebera.android.httpclient.HttpResponse}
     */
    public final HttpResponse sendRequest(Context context, HttpUriRequest uriRequest,
            String contentType) throws HttpFetcherException {
        return HttpFetcher.this.sendRequest(context, this.httpClient, httpContext, uriRequest, contentType);
    }

    /**
     * <p>
     * Sends a request to an URL and let you process the {@link HttpResponse}.
     * </p>
     * <p>
     * Returns an {@link HttpResponse} synchronously.
     * </p>
     *
     * @param context The {@link Context} instance from which the request is initiated (mainly an
     * {@link android.app.Activity} or an {@link android.app.Application})
     * @param httpClient The {@link HttpClient} instance
     * @param httpContext The {@link HttpContext} instance
     * @param uriRequest The {@link cz.msebera.android.httpclient.client.methods.HttpGet} instance (or POST, DELETE, etc)
     * with the URL and (optional) parameters you want to send.
     * @param contentType The content type of the payload you are sending (unused for synchronous requests).
     * @return HttpResponse instance
     * @throws HttpFetcherException If a problem happened while processing the HTTP request
     * @see {@link cz.msebera.android.httpclient.HttpResponse}
     */
    public final HttpResponse sendRequest(Context context, DefaultHttpClient httpClient, HttpContext httpContext,
            HttpUriRequest uriRequest, String contentType) throws HttpFetcherException {
        // context and contentType are not used here. The call blocks the calling thread, and
        // Android's main thread rejects network I/O by default.
        final SyncHttpRequest request = new SyncHttpRequest(httpClient, httpContext, uriRequest);
        return request.executeSync();
    }

    /**
     * <p>
     * Sends a request to an URL and let you process the {@link HttpResponse} using your own
     * {@link AsyncHttpResponseHandler} instance.
     * </p>
     * <p>
     * Returns nothing, the response being handled by the given handler instance.
     * </p>
     * <p>
     * If you are changing the contents of the View from within an implementation of onSuccess(HttpResponse) or
     * onFailure(Throwable, HttpResponse) you need to call runOnUiThread(Runnable) since this method is called from a
     * Thread which cannot directly modify Android views.
     * </p>
     *
     * @param uriRequest The {@link cz.msebera.android.httpclient.client.methods.HttpGet} instance (or POST, DELETE, etc)
     * with the URL and (optional) parameters you want to send.
     * @param responseHandler Your {@link AsyncHttpResponseHandler} instance which will be used to handle the response
     * @see {@link cz.msebera.android.httpclient.HttpResponse}
     * @see {@link cz.msebera.android.httpclient.client.methods.HttpGet}
     */
    public final void sendRequest(HttpUriRequest uriRequest, AsyncHttpResponseHandler responseHandler) {
        HttpFetcher.this.sendRequest(null, this.httpClient, httpContext, uriRequest, null, responseHandler);
    }

    /**
     * <p>
     * Sends a request to an URL and let you process the {@link HttpResponse} using your own
     * {@link AsyncHttpResponseHandler} instance.
     * </p>
     * <p>
     * Returns nothing, the response being handled by the given handler instance.
     * </p>
     * <p>
     * If you are changing the contents of the View from within an implementation of onSuccess(HttpResponse) or
     * onFailure(Throwable, HttpResponse) you need to call runOnUiThread(Runnable) since this method is called from a
     * Thread which cannot directly modify Android views.
     * </p>
     *
     * @param context The {@link Context} instance from which the request is initiated (mainly an
     * {@link android.app.Activity} or an {@link android.app.Application})
     * @param uriRequest The {@link cz.msebera.android.httpclient.client.methods.HttpGet} instance (or POST, DELETE, etc)
     * with the URL and (optional) parameters you want to send.
     * @param contentType The content type of the payload you are sending, for example application/json if sending a
     * json payload (optional).
     * @param responseHandler Your {@link AsyncHttpResponseHandler} instance which will be used to handle the response
     * @see {@link cz.msebera.android.httpclient.HttpResponse}
     * @see {@link cz.msebera.android.httpclient.client.methods.HttpGet}
     */
    public final void sendRequest(Context context, HttpUriRequest uriRequest, String contentType,
            AsyncHttpResponseHandler responseHandler) {
        HttpFetcher.this.sendRequest(context, this.httpClient, httpContext, uriRequest, contentType, responseHandler);
    }

    /**
     * <p>
     * Sends a request to an URL and let you process the {@link HttpResponse} using your own
     * {@link AsyncHttpResponseHandler} instance.
     * </p>
     * <p>
     * Returns nothing, the response being handled by the given handler instance.
     * </p>
     * <p>
     * If you are changing the contents of the View from within an implementation of onSuccess(HttpResponse) or
     * onFailure(Throwable, HttpResponse) you need to call runOnUiThread(Runnable) since this method is called from a
     * Thread which cannot directly modify Android views.
     * </p>
     *
     * @param context The {@link Context} instance from which the request is initiated (mainly an
     * {@link android.app.Activity} or an {@link android.app.Application})
     * @param httpClient The {@link HttpClient} instance
     * @param httpContext The {@link HttpContext} instance
     * @param uriRequest The {@link cz.msebera.android.httpclient.client.methods.HttpGet} instance (or POST, DELETE, etc)
     * with the URL and (optional) parameters you want to send.
     * @param contentType The content type of the payload you are sending, for example application/json if sending a
     * json payload (optional).
     * @param responseHandler Your {@link AsyncHttpResponseHandler} instance which will be used to handle the response
     * @see {@link cz.msebera.android.httpclient.HttpResponse}
     * @see {@link cz.msebera.android.httpclient.client.methods.HttpGet}
     */
    public final void sendRequest(Context context, DefaultHttpClient httpClient, HttpContext httpContext,
            HttpUriRequest uriRequest, String contentType,
            AsyncHttpResponseHandler responseHandler) {
        if (contentType != null) {
            // Added rather than set, so a Content-Type already on the request is sent alongside
            // this one.
            uriRequest.addHeader("Content-Type", contentType);
        }

        final AsyncHttpRequest request = new AsyncHttpRequest(httpClient, httpContext, uriRequest,
                responseHandler);
        // Submitted before it is recorded, so a short request may already be finished when it
        // enters the list.
        Future<?> requestHandle = this.threadPool.submit(request);

        if (context != null) {
            // Add request to request map
            List<WeakReference<Future<?>>> requestList = requestMap.get(context);
            // The list only grows: entries for finished requests stay as cleared references until
            // cancelRequests runs or the context is collected and the weak map drops its entry.
            if (requestList == null) {
                requestList = new LinkedList<WeakReference<Future<?>>>();
                requestMap.put(context, requestList);
            }

            // A weak reference, so this bookkeeping does not keep a finished Future alive.
            requestList.add(new WeakReference<Future<?>>(requestHandle));
        }
    }

    /**
     * <p>
     * Register some credentials.
     * @param authScope authentication scope
     * @param credentials credentials
     */
    public final void registerCredentials(AuthScope authScope, Credentials credentials) {
        this.httpClient.getCredentialsProvider().setCredentials(authScope, credentials);
    }

    /**
     * <p>
     * Unregisters some credentials.
     * @param authScope authentication scope
     */
    public final void unregisterCredentials(AuthScope authScope) {
        registerCredentials(authScope, null);
    }

    /**
     * <p>
     * Registers and enables a new authentication scheme.
     * @param name authentication scheme name
     * @param authSchemeFactory authentication scheme factory
     */
    public final void registerAuthScheme(String name, AuthSchemeFactory authSchemeFactory) {
        this.httpClient.getAuthSchemes().register(name, authSchemeFactory);
    }

    /**
     * <p>
     * Unregisters an authentication scheme.
     * @param name authentication scheme name
     */
    public final void unregisterAuthScheme(String name) {
        this.httpClient.getAuthSchemes().unregister(name);
    }

    /**
     * <p>
     * Configures the authentication preferences.
     * @param authSchemePrefs authentication scheme preferences
     */
    public final void registerAuthSchemesOrder(String[] authSchemePrefs) {
        // http.auth.scheme-pref lists schemes in preference order. Arrays.asList is backed by the
        // array, so later changes to the caller's array show through. Needs httpContext.
        this.httpContext.setAttribute(ClientContext.AUTH_SCHEME_PREF, Arrays.asList(authSchemePrefs));
    }

    /**
     * <p>
     * Enables or Disables the client side gzip compression.
     * By default, the compression is enabled.
     * This involves for the server to support the gzip compression.
     * @param gzip enable the gzip compression. {@code true} to enable it, {@code false} to disable it.
     */
    public final void enableGzip(boolean gzip) {
        // Read by both interceptors on each request; with a caller-supplied client it has no
        // effect.
        this.enableGzip = gzip;
    }

    /**
     * Enables the HTTP traffic log.
     * Be careful with this method as it gives detailed information on server responses.
     * @param enableLog {@code true} want to enable the log, {@code false to disable it}
     */
    public static void enableLog(boolean enableLog) {
        // Static and process-wide: it changes the root logger, so it affects every HttpFetcher and
        // every other java.util.logging user.
        java.util.logging.Logger rootLogger = LogManager.getLogManager().getLogger("");

        if (enableLog) {
            // Enabling again while a handler is active does nothing.
            if (activeLogHandler == null) {
                try {
                    // readConfiguration resets the LogManager, which drops handlers already
                    // installed, so it has to run before the handlers below are added.
                    String configLogger = "org.apache.http.level = FINEST\n" +
                            "org.apache.http.wire.level = FINEST\n";
                    ByteArrayInputStream bais = new ByteArrayInputStream(configLogger.getBytes());
                    LogManager.getLogManager().readConfiguration(bais);
                } catch (IOException e) {
                    logger.warn("Can't read configuration file for logging");
                }

                activeLogHandler = new HttpFetcherLogHandler();
                activeLogHandler.setLevel(Level.ALL);

                rootLogger.addHandler(activeLogHandler);

                // Writing under external storage needs the app's storage permission; without it
                // the FileHandler below fails and only the slf4j handler stays.
                String logfileName = Environment.getExternalStorageDirectory() + "/" + LOG_FILENAME;
                try {
                    // Rotates over 10 files of 1 024 000 bytes each, about 10 MB in all, appending
                    // to existing ones. The pattern has no %g, so the files are named
                    // httpfetcher.log.0 to httpfetcher.log.9.
                    final FileHandler fileHandler = new FileHandler(logfileName, 1024 * 1000, 10, true);
                    fileHandler.setFormatter(createCustomFormatter());
                    rootLogger.addHandler(fileHandler);

                    logger.info("Logging to {}", logfileName);
                } catch (IOException e) {
                    String message = "Can't create file \"" + logfileName + "\" for logging, check your app's permission. ";
                    logger.error(message, e);
                }
            }
        } else {
            // Only the forwarding handler is removed; the file handler added on enable is not kept
            // in a field and remains on the root logger. With no active handler,
            // removeHandler(null) does nothing.
            rootLogger.removeHandler(activeLogHandler);
            activeLogHandler = null;
        }

    }

    private static Formatter createCustomFormatter() {
        return new Formatter() {
            @Override
            public String format(final LogRecord record) {
                // One line per record: date;level;class;method;message. The date is taken at
                // formatting time, and getMessage gives the raw message without its parameters
                // filled in.
                StringBuilder builder = new StringBuilder().append(new Date()).append(';')
                        .append(record.getLevel()).append(';')
                        .append(record.getSourceClassName()).append(';')
                        .append(record.getSourceMethodName()).append(';')
                        .append(record.getMessage()).append('\n');
                return builder.toString();
            }
        };
    }

    /**
     * Helper method to build a User Agent string from application's context and relevant data about the Android
     * platform
     *
     * @param applicationContext application context which will be decoded for the UA string creation
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final String buildUserAgent(Context applicationContext) {
        // Produces e.g. org.sample.app/2.1 android/10 Some_Model/29. Returns null when the package
        // lookup fails; a null context throws instead.
        String result = null;
        if (applicationContext != null) {
            try {
                String packageName = applicationContext.getPackageName();
                PackageInfo info = applicationContext.getPackageManager().getPackageInfo(packageName, 0);
                String applicationVersion = info.versionName;
                String systemVersion = android.os.Build.VERSION.RELEASE;
                // Whitespace runs become one underscore so the model stays a single User-Agent
                // token; e.g. "Model X  2" becomes Model_X_2.
                String deviceModel = android.os.Build.MODEL.replaceAll("\\s+", "_");
                int sdkVersion = android.os.Build.VERSION.SDK_INT;
                result = String.format("%s/%s android/%s %s/%s", packageName, applicationVersion, systemVersion,
                        deviceModel, sdkVersion);
            } catch (PackageManager.NameNotFoundException e) {
                logger.error("cannot compute user agent : " + e.getLocalizedMessage());
            }
        } else {
            throw new InvalidParameterException("applicationContext cannot be null");
        }
        return result;
    }

    /**
     * Class which takes care of the gzipped encoding for the server response
     */
    private static final class InflatingEntity extends HttpEntityWrapper {
        public InflatingEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public final InputStream getContent() throws IOException {
            // Each call wraps a fresh gzip stream. The GZIPInputStream constructor reads the gzip
            // header at once, so a body that is not gzip fails here with an IOException.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public final long getContentLength() {
            // -1 marks the length as unknown, since the Content-Length header counts compressed
            // bytes, not inflated ones.
            return -1;
        }
    }

    private static final String LOG_FILENAME = "httpfetcher.log";

    /**
     * Simple handler that redirects all java.util.logging messages (related to HttpClient implementation) to slf4j.
     */
    static class HttpFetcherLogHandler extends Handler {
        private static final Logger logger = LoggerFactory.getLogger(HttpFetcherLogHandler.class);

        @Override
        public void publish(final LogRecord record) {
            // Every forwarded record is logged at info whatever its own level, and its raw message
            // is passed without parameters.
            if (record.getLoggerName().startsWith("org.apache")) {
                // we only pass messages emitted by org.apache.*
                logger.info(record.getMessage());
            }
        }

        @Override
        public void close() {
            // do nothing
        }

        @Override
        public void flush() {
            // do nothing
        }
    }

    /**
     * Currently installed log handler, or <code>null</code> when logging is disabled.
     */
    static HttpFetcherLogHandler activeLogHandler = null;
}
