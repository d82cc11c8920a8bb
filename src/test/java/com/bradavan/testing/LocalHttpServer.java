/*
 * Starts an HTTP server on a free loopback port at construction, answers every path from a map
 * that on() fills and logs each request, while await() pumps the Robolectric main looper so
 * results posted back from network threads get delivered.
 */
package com.bradavan.testing;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** A small HTTP server on 127.0.0.1 for tests: answers registered paths, records each request. */
public class LocalHttpServer implements AutoCloseable {
    /**
     * The body's length is sent as the Content-Length, so the bytes must not change after on()
     * stores them.
     */
    public static class Answer {
        final int status; final byte[] body;
        Answer(int status, byte[] body) { this.status = status; this.body = body; }
    }

    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    /** "METHOD uri body" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port; tests must build addresses through url(), which
        // reads the bound one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context catches every path; the handler runs off the test thread, hence the
        // concurrent map and list.
        server.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            String uri = exchange.getRequestURI().toString();
            requests.add(exchange.getRequestMethod() + " " + uri + " " + new String(body, StandardCharsets.UTF_8));
            // An exact URI with query wins over its bare path: with "/p" registered, "/p?x=1" gets
            // that answer unless "/p?x=1" is registered too; anything else gets 404 "not found".
            Answer answer = answers.get(uri);
            if (answer == null) answer = answers.get(exchange.getRequestURI().getPath());
            if (answer == null) answer = new Answer(404, "not found".getBytes(StandardCharsets.UTF_8));
            // A zero-length body passes 0, which HttpServer takes as chunked output; closing the
            // stream below ends it.
            exchange.sendResponseHeaders(answer.status, answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(answer.body); }
        });
        server.start();
    }

    /** Answers a path, or a path with its query, with 200 and the text. */
    public LocalHttpServer on(String pathOrUri, String text) {
        return on(pathOrUri, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    public LocalHttpServer on(String pathOrUri, int status, byte[] body) {
        // Registering the same key again replaces the earlier answer.
        answers.put(pathOrUri, new Answer(status, body));
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean await(BooleanSupplier condition) {
        // Each round advances the looper by 10 ms of fake time and sleeps 10 ms of real time so
        // server threads can progress; an interrupt ends the wait with false.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
        // Checked once more so a condition that becomes true right at the deadline still counts.
        return condition.getAsBoolean();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
