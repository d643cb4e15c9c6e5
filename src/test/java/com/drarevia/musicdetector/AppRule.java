package com.drarevia.musicdetector;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.androidnetworking.AndroidNetworking;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Runs each test against a local HTTP server: every request the app makes goes there, with the
 * original host as the first path segment ("/api.deezer.com/search"), and gets the answer the test
 * set for that path, or a 404. The Choreographer is paused so that the home screen's endless text
 * pulse runs only while a test lets time pass.
 */
public class AppRule extends ExternalResource {
    final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private final List<String> requested = new ArrayList<>();
    private final Set<String> held = ConcurrentHashMap.newKeySet();
    private final CountDownLatch released = new CountDownLatch(1);
    private OkHttpClient client;

    @Override
    protected void before() throws Throwable {
        ShadowChoreographer.setPaused(true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (held.contains(request.getRequestUrl().encodedPath())) {
                    released.await();
                }
                MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        client = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            HttpUrl local = url.newBuilder().scheme("http").host(server.getHostName()).port(server.getPort())
                    .encodedPath("/" + url.host() + url.encodedPath()).build();
            return chain.proceed(chain.request().newBuilder().url(local).build());
        }).build();
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), client);
    }

    @Override
    protected void after() {
        release();
        try {
            server.shutdown();
        } catch (Exception ignored) {
        }
    }

    void answer(String path, String body) {
        answer(path, new MockResponse().setBody(body));
    }

    void answer(String path, MockResponse response) {
        answers.put(path, response);
    }

    /**
     * Requests to these paths get no answer until release().
     */
    void hold(String... paths) {
        held.addAll(List.of(paths));
    }

    void release() {
        released.countDown();
    }

    /**
     * The path and query of each request served so far.
     */
    List<String> requests() throws InterruptedException {
        for (RecordedRequest request; (request = server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            requested.add(request.getPath());
        }
        return requested;
    }

    /**
     * Settles until no request of the app is running, also none that an answer started.
     */
    void finishRequests() {
        waitFor(() -> {
            if (client.dispatcher().runningCallsCount() > 0) {
                return false;
            }
            settle();
            return client.dispatcher().runningCallsCount() == 0;
        });
    }

    /**
     * Lets the main looper run for 100 ms of simulated time: posted callbacks, layout, animations.
     * The clock moves in frame-sized steps, since a frame asked for in one step is drawn in the next.
     */
    static void settle() {
        for (int frame = 0; frame < 6; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }

    /**
     * Settles until the condition holds, while other threads (HTTP) finish their work.
     */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
