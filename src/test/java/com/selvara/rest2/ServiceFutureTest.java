/*
 * Tests ServiceFuture against a JDK HttpServer that listens on a free loopback port. Every path
 * answers "21" with status 200, except /missing, which answers 404, and /slow, which holds its
 * reply until the release latch opens or ten seconds pass. Listeners append their events to a
 * shared list, and idleUntil drains the main looper until the list reaches an expected size. The
 * tests cover parsing and transforming a response, failing on an error status before parsing,
 * listeners added after the outcome, cancelling by tag, and ignoring a result that arrives once a
 * future is settled.
 */
package com.selvara.rest2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServiceFutureTest {

    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> events = new ArrayList<>();
    private final OkHttpClient client = new OkHttpClient();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try {
                    // A /slow request blocks its handler until release is counted down. An
                    // interrupt only ends the wait early.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = "21".getBytes(StandardCharsets.UTF_8);
            // The body "21" is sent with the 404 status as well, so only the status code can tell
            // the failing call apart.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Counting down here frees any /slow handler still waiting before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    private com.squareup.okhttp.Call call(String path) {
        return client.newCall(new Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort() + path).build());
    }

    /**
     * The parser turns the body "21" into 21. It asks for the background thread, yet the
     * transformer below asserts that it runs on the main thread.
     */
    private final ServiceFuture.Parser<Integer> parser = new ServiceFuture.Parser<Integer>() {
        @Override
        public Integer parse(Response response) throws Exception {
            return Integer.valueOf(response.body().string());
        }

        @Override
        public boolean shouldRunOnBackgroundThread() {
            return true;
        }
    };

    /**
     * Each event is recorded as the future's name followed by the event. The onError cast assumes
     * that every error passed in is an HttpError.
     */
    private <T> Future<T> record(Future<T> future, final String name) {
        return future.onResponse(new Future.OnResponseListener<T>() {
            @Override
            public void onResponse(T response) {
                events.add(name + " response " + response);
            }
        }).onError(new Future.OnErrorListener() {
            @Override
            public void onError(Exception e) {
                events.add(name + " error " + ((ServiceFuture.HttpError) e).getCode());
            }
        }).onCancel(new Future.OnCancelListener() {
            @Override
            public void onCancel() {
                events.add(name + " cancel");
            }
        }).onComplete(new Future.OnCompleteListener() {
            @Override
            public void onComplete() {
                events.add(name + " complete");
            }
        });
    }

    /**
     * Callbacks are posted to the main looper from network threads, so the method idles it and
     * sleeps 5 ms in a loop for at most 10 seconds. On a timeout it returns quietly and leaves the
     * assertion that follows to fail.
     */
    private void idleUntil(int eventCount) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (events.size() < eventCount && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void parsesAndTransformsThenCompletes() throws Exception {
        Future<String> future = new ServiceFuture.Factory().makeFuture(call("/value"), parser, new Future.Transformer<Integer, String>() {
            @Override
            public String transform(Integer value) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                // 21 doubled gives 42, so the transformed value is "#42".
                return "#" + (value * 2);
            }
        });
        record(future, "a");
        idleUntil(2);
        assertEquals(List.of("a response #42", "a complete"), events);

        // A listener added after the outcome still runs, posted rather than inline.
        record(future, "late");
        // Right after record, the count is still 2, which shows that the late listeners were
        // posted and not run inline.
        assertEquals(2, events.size());
        idleUntil(4);
        assertEquals(List.of("a response #42", "a complete", "late response #42", "late complete"), events);
    }

    @Test
    public void errorStatusFailsBeforeParsing() throws Exception {
        // A parser that throws if it is ever called: the 404 must surface as HttpError 404 without
        // the parser being reached.
        record(new ServiceFuture.Factory().makeFuture(call("/missing"), new ServiceFuture.Parser<Integer>() {
            @Override
            public Integer parse(Response response) {
                throw new AssertionError("parsed an error response");
            }

            @Override
            public boolean shouldRunOnBackgroundThread() {
                return false;
            }
        }), "b");
        idleUntil(2);
        assertEquals(List.of("b error 404", "b complete"), events);
    }

    @Test
    public void cancelTagCancelsOnlyThePendingTaggedFutures() throws Exception {
        ServiceFuture.Factory factory = new ServiceFuture.Factory();
        Object screen = new Object();
        // Both calls go to /slow, so neither has an outcome when cancelTag runs.
        Future<Integer> tagged = record(factory.makeFuture(call("/slow"), parser), "tagged").tag(screen);
        Future<Integer> other = record(factory.makeFuture(call("/slow"), parser), "other").tag(new Object());
        factory.cancelTag(screen);
        tagged.succeed(1); // settled already: ignored
        idleUntil(2);
        assertEquals(List.of("tagged cancel", "tagged complete"), events);
        // Opening the latch lets the untagged call finish with 21.
        release.countDown();
        idleUntil(4);
        assertEquals(List.of("tagged cancel", "tagged complete", "other response 21", "other complete"), events);
        // other is already settled, so this fail adds no event and the count stays at 4.
        other.fail(new ServiceFuture.HttpError(500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, events.size());
    }
}
