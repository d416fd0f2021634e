package com.galneno.controls;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared by the library tests: a bounded wait that runs the main looper, and a plain-http server on 127.0.0.1. */
final class Helpers {

    /** A 2x2 red PNG. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");

    /** Runs the main looper until done holds, for at most 5 s. */
    static void waitFor(BooleanSupplier done) {
        // The deadline is fixed once. Each round runs pending main-looper work, then sleeps 10 ms
        // so background threads can progress before done is asked again.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static HttpServer startServer() throws IOException {
        // Port 0 lets the system choose a free port; url reads the chosen port back from the bound
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        // The body length is sent before the body; for an empty body the length is 0, which makes
        // the JDK server use chunked encoding with no data.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** The url-encoded form of a POST. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        // The body is split on "&" and each pair at its first "="; a pair with no name or no "="
        // is skipped. Names and values are URL-decoded, so "q=a+b&x" gives {q: "a b"}.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    /** A loopback port nothing listens on. */
    static int closedPort() throws IOException {
        // The socket is closed on return, so the port is left free with nothing listening on it,
        // unless something else takes it in the meantime.
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }
}
