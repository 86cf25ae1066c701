/*
 * Each instance binds its own HttpServer and runs one handler for every path. The handler records
 * the request before the optional sleep, so a test can see it while the answer is still pending.
 * answering and slow take a free port, while onPort binds one obtained from freePort, so a test
 * can bring a node up at an address that was refused before.
 */
package net.ixralia.lib.elasticsearch.client.transport;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * HTTP server on 127.0.0.1 for the tests: answers every request with a chosen status, after an
 * optional delay, and records what it received.
 */
final class TestServer implements AutoCloseable {

    record Received(String method, URI uri, Headers headers, String body) {
    }

    static final String BODY = "{\"ok\":true}";

    /**
     * Handler threads add to this list while the test thread reads it, hence the copy-on-write
     * list.
     */
    final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private TestServer(int port, int status, long delayMillis) throws IOException {
        // Port 0 lets the system pick a free port, which uri() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI(),
                        exchange.getRequestHeaders(), body));
                Thread.sleep(delayMillis);
                byte[] bytes = BODY.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
                boolean head = exchange.getRequestMethod().equals("HEAD");
                // For HEAD a length of -1 sends no body, so BODY is written only for other
                // methods.
                exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
                if (!head) {
                    exchange.getResponseBody().write(bytes);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A virtual thread per request, so a slow answer does not hold up other requests to the
        // same server.
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
    }

    static TestServer answering(int status) throws IOException {
        return new TestServer(0, status, 0);
    }

    static TestServer slow(long delayMillis) throws IOException {
        return new TestServer(0, 200, delayMillis);
    }

    /** Starts answering 200 on a port taken earlier by {@link #freePort()}. */
    static TestServer onPort(int port) throws IOException {
        return new TestServer(port, 200, 0);
    }

    /** A port with nothing listening, which stands for a dead node until a server takes it. */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String uri(int port) {
        return "http://127.0.0.1:" + port;
    }

    String uri() {
        return uri(server.getAddress().getPort());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
