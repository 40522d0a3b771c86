/*
 * Tests HttpFetcher's retry of dropped connections, its asynchronous handler and its preemptive
 * OAuth 1.0a header, and the signing of form bodies by OkHttpOAuthConsumer. Before each test a
 * loopback server thread starts. It reads each request's headers, closes the first
 * connectionsToDrop connections without answering, and answers the rest with 200 and body "ok"
 * while recording their Authorization header. Tests set connectionsToDrop before sending and read
 * connections and authorizations afterwards. Closing the server socket after each test ends the
 * thread. The last test only signs a request and never sends it.
 */
package com.selvara.httpfetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvara.authentication.oauth10a.OAuth10ACredentials;
import com.selvara.authentication.oauth10a.OAuth10AScheme;
import com.selvara.authentication.oauth10a.OAuth10ASchemeFactory;
import com.selvara.rest2.support.OkHttpOAuthConsumer;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.util.EntityUtils;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.signature.HmacSha1MessageSigner;

/**
 * Against a loopback server that drops the first connections it is told to, then answers with the
 * Authorization header it received.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpFetcherTest {

    private ServerSocket serverSocket;
    /**
     * Counts every accepted connection, dropped ones included.
     */
    private final AtomicInteger connections = new AtomicInteger();
    /**
     * The field is volatile because the test thread writes it and the server thread reads it.
     */
    private volatile int connectionsToDrop;
    /**
     * The server thread adds to this list, hence the lock around the add.
     */
    private final List<String> authorizations = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getLocalPort.
        // Binding to the loopback address keeps the server local.
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String authorization = "";
                    // Headers end at the first empty line, and a GET has no body, so nothing more
                    // is read. The last Authorization header seen wins, and an empty string is
                    // kept when there is none.
                    for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
                        // Header names are matched without regard to case.
                        if (line.toLowerCase().startsWith("authorization:")) {
                            authorization = line.substring("authorization:".length()).trim();
                        }
                    }
                    if (connections.incrementAndGet() <= connectionsToDrop) {
                        // Leaving the try block closes the socket, so the client sees the
                        // connection drop with no response.
                        continue; // closed without an answer
                    }
                    synchronized (authorizations) {
                        authorizations.add(authorization);
                    }
                    OutputStream out = socket.getOutputStream();
                    // Connection: close with a Content-Length of 2 lets the client read exactly
                    // "ok" and not reuse the connection.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (Exception e) {
                    // the socket was closed by the test
                }
            }
        });
        // As a daemon, the thread can't keep the JVM alive while it is blocked in accept.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopServer() throws Exception {
        // Closing makes the blocked accept throw, and the loop then sees the socket closed and
        // ends.
        serverSocket.close();
    }

    private HttpGet get() {
        return new HttpGet("http://127.0.0.1:" + serverSocket.getLocalPort() + "/feed");
    }

    @Test
    public void synchronousGetRetriesADroppedConnection() throws Exception {
        connectionsToDrop = 2;
        HttpResponse response = new HttpFetcher().sendRequest(get());
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("ok", EntityUtils.toString(response.getEntity()));
        // Two dropped connections plus the answered one give 3, so the fetcher retried twice.
        assertEquals(3, connections.get());
    }

    @Test
    public void asynchronousGetCallsItsHandlerWithAPreemptiveOAuthHeader() throws Exception {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.registerAuthScheme(OAuth10AScheme.SCHEME_NAME, new OAuth10ASchemeFactory());
        fetcher.registerAuthSchemesOrder(new String[]{OAuth10AScheme.SCHEME_NAME});
        // AuthScope.ANY makes the credentials apply to the loopback host.
        fetcher.registerCredentials(AuthScope.ANY, new OAuth10ACredentials("consumer", "consumer-secret", "token", "token-secret"));
        final CountDownLatch done = new CountDownLatch(1);
        // The array lets the anonymous handler pass the status out, since captured locals must be
        // effectively final.
        final int[] status = new int[1];
        fetcher.sendRequest(get(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(HttpResponse response) {
                status[0] = response.getStatusLine().getStatusCode();
                done.countDown();
            }

            @Override
            public void onFailure(Throwable throwable, HttpResponse response) {
                done.countDown();
            }
        });
        // The handler is called on the thread that sent the request, here the main looper's.
        long deadline = System.currentTimeMillis() + 10000;
        while (done.getCount() > 0 && System.currentTimeMillis() < deadline) {
            // Each idle runs what is queued on the main looper. Polling stops once the latch opens
            // or after 10 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(0, done.getCount());
        assertEquals(200, status[0]);
        // The server never answers 401, so this header must have gone out unprompted with the
        // first request.
        String authorization = authorizations.get(0);
        assertTrue(authorization, authorization.startsWith("OAuth "));
        assertTrue(authorization, authorization.contains("oauth_consumer_key=\"consumer\""));
        assertTrue(authorization, authorization.contains("oauth_token=\"token\""));
        assertTrue(authorization, authorization.contains("oauth_signature="));
    }

    @Test
    public void formBodiesAreSignedWithTheirFields() throws Exception {
        final HttpParameters[] signed = new HttpParameters[1];
        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer("key", "secret");
        consumer.setMessageSigner(new HmacSha1MessageSigner() {
            @Override
            public String sign(oauth.signpost.http.HttpRequest request, HttpParameters parameters) throws OAuthMessageSignerException {
                // The parameters handed to the signer are captured before the normal HMAC-SHA1
                // signature is made.
                signed[0] = parameters;
                return super.sign(request, parameters);
            }
        });
        consumer.sign(new Request.Builder().url("http://127.0.0.1/api/").post(new FormEncodingBuilder().add("state", "armed").build()).build());
        // Under OAuth 1.0a, the fields of a form-encoded body join the signature parameters, so
        // state=armed must be among them.
        assertEquals("armed", signed[0].getFirst("state"));
    }
}
