/*
 * Runs an embedded JDK HttpServer on a free loopback port and answers every path from a single
 * handler. The handler counts each request, then replies from the route registered for that exact
 * path, or with 404 when there is none. Routes can be added while the server runs, url builds
 * addresses from the port chosen at creation, and close stops it without waiting.
 */
package com.mivorio.dev391844.app461738;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Serves fixed bodies on 127.0.0.1 for the tests, and counts the requests per path. */
final class TestHttpServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    TestHttpServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests to unregistered paths are counted too.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            Object[] route = routes.get(path);
            // A route array holds status, content type and body at indices 0, 1 and 2, in the
            // order serve stores them.
            byte[] body = route == null ? new byte[0] : (byte[]) route[2];
            if (route != null) {
                exchange.getResponseHeaders().set("Content-Type", (String) route[1]);
            }
            // A length of -1 tells HttpExchange there is no body, so an empty body and the 404
            // both send none.
            exchange.sendResponseHeaders(route == null ? 404 : (Integer) route[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Replaces any earlier route for the same path.
     */
    TestHttpServer serve(String path, int status, String contentType, byte[] body) {
        routes.put(path, new Object[] {status, contentType, body});
        return this;
    }

    TestHttpServer serve(String path, String contentType, String body) {
        // Shortcut for a 200 reply whose text body is sent as UTF-8 bytes.
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
