/*
 * Exercises JdkHttpClient against local TestServer instances: the request's method, path, query,
 * headers and body reach the server and the buffered response comes back. It also covers failover
 * across a NodePool on both the blocking and the CompletableFuture paths, the connection-acquire
 * timeout, per-call request timeouts and the counters in the shared MetricsRegistry. Servers,
 * transports and clients are collected in open as they are made and closed after each test, so no
 * listener or client outlives it. Because the registry is process-wide, metric checks compare
 * counts taken before and after the calls rather than absolute values.
 */
package net.ixralia.lib.elasticsearch.client.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.SimpleJsonpMapper;
import co.elastic.clients.transport.http.TransportHttpClient;

import com.netflix.spectator.api.Counter;
import com.netflix.spectator.api.Utils;

import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.ixralia.metrics.registry.MetricsRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JdkHttpClientTest {

    private static final TransportHttpClient.Request GET = new TransportHttpClient.Request("GET", "/", Map.of(),
            Map.of(), null);

    private final List<AutoCloseable> open = new ArrayList<>();

    @AfterEach
    void closeAll() throws Exception {
        for (AutoCloseable closeable : open) {
            closeable.close();
        }
    }

    private TestServer server(TestServer server) {
        open.add(server);
        return server;
    }

    private JdkHttpClientTransport transport(JdkHttpClientTransport.Builder builder) {
        JdkHttpClientTransport transport = builder.build();
        open.add(transport);
        return transport;
    }

    private JdkHttpClientTransport transport(String... uris) {
        return transport(builder(uris));
    }

    private static JdkHttpClientTransport.Builder builder(String... uris) {
        return JdkHttpClientTransport.builder(JdkHttpClientTransport.nodesFromUris(uris), new SimpleJsonpMapper());
    }

    /** Failover is followed on a pool of the test's own, handed to the client as the transport does. */
    private JdkHttpClient client(NodePool pool) {
        // Built on the pool itself rather than through a transport, so the test can read
        // pool.deadNodes() after each call.
        JdkHttpClient client = new JdkHttpClient(pool, 8, Duration.ofSeconds(1), Duration.ofSeconds(2),
                Duration.ofSeconds(1), Map.of(), Duration.ofSeconds(30), Duration.ofSeconds(1));
        open.add(client::close);
        return client;
    }

    private static NodePool pool(String... uris) {
        return new NodePool(JdkHttpClientTransport.nodesFromUris(uris));
    }

    @Test
    void sendsTheRequestAndReturnsTheBufferedResponse() throws Exception {
        TestServer server = server(TestServer.answering(201));
        JdkHttpClientTransport transport = transport(builder(server.uri()).defaultHeaders(Map.of("X-Default", "d")));
        // LinkedHashMap keeps insertion order, which the raw-query assertion below relies on; the
        // space in "a b" arrives encoded as a plus sign.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("refresh", "true");
        query.put("q", "a b");
        TransportHttpClient.Request request = new TransportHttpClient.Request("PUT", "/books/_doc/1", query,
                Map.of("Content-Type", "application/json"),
                List.of(ByteBuffer.wrap("{\"title\":\"Dune\"}".getBytes(StandardCharsets.UTF_8))));

        // The node argument is null, so the client picks the node from its pool. X-Call comes from
        // the per-call options and X-Default from the transport builder, and both must reach the
        // server.
        try (TransportHttpClient.Response response = transport.jdkHttpClient().performRequest(null, null, request,
                JdkHttpClientOptions.builder().addHeader("X-Call", "c").build())) {
            assertEquals(201, response.statusCode());
            assertEquals("Elasticsearch", response.header("X-Elastic-Product"));
            assertEquals("application/json", response.body().contentType());
            assertEquals(TestServer.BODY, new String(response.body().asInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        TestServer.Received received = server.received.get(0);
        assertEquals("PUT", received.method());
        assertEquals("/books/_doc/1", received.uri().getPath());
        assertEquals("refresh=true&q=a+b", received.uri().getRawQuery());
        assertEquals("d", received.headers().getFirst("X-Default"));
        assertEquals("c", received.headers().getFirst("X-Call"));
        assertEquals("application/json", received.headers().getFirst("Content-Type"));
        assertEquals("{\"title\":\"Dune\"}", received.body());

        // The typed client's exists call goes through the same transport as a HEAD request;
        // TestServer answers HEAD with its 201 status and no body, and the check still reads true.
        assertTrue(new ElasticsearchClient(transport).indices().exists(e -> e.index("books")).value());
        assertEquals("HEAD", server.received.get(1).method());
    }

    @Test
    void syncFailover() throws Exception {
        // Nothing listens on this port, so connecting to it is refused and the client sees the
        // node as down.
        String deadUri = TestServer.uri(TestServer.freePort());
        TestServer live = server(TestServer.answering(200));
        TestServer unavailable = server(TestServer.answering(503));
        TestServer tooMany = server(TestServer.answering(429));

        NodePool deadThenLive = pool(deadUri, live.uri());
        // The refused first node is marked dead and the request moves on to the live one.
        assertEquals(200, client(deadThenLive).performRequest(null, null, GET, null).statusCode());
        assertEquals(JdkHttpClientTransport.nodesFromUris(deadUri), deadThenLive.deadNodes().toList());

        NodePool unavailableThenLive = pool(unavailable.uri(), live.uri());
        // A 503 counts as a node failure in the same way: the node is marked dead and the next
        // node answers.
        assertEquals(200, client(unavailableThenLive).performRequest(null, null, GET, null).statusCode());
        assertEquals(JdkHttpClientTransport.nodesFromUris(unavailable.uri()), unavailableThenLive.deadNodes().toList());

        NodePool tooManyThenUnavailable = pool(tooMany.uri(), unavailable.uri());
        // A 429 passes the request to the next node without retrying it or marking it dead. The
        // 503 from that last node is returned as the response, and neither node ends up dead.
        assertEquals(503, client(tooManyThenUnavailable).performRequest(null, null, GET, null).statusCode());
        assertEquals(1, tooMany.received.size());
        assertEquals(List.of(), tooManyThenUnavailable.deadNodes().toList());

        JdkHttpClient fixed = client(pool(deadUri, live.uri()));
        TransportHttpClient.Node deadNode = JdkHttpClientTransport.nodesFromUris(deadUri).get(0);
        int liveHits = live.received.size();
        // With the node given explicitly there is no failover: the refusal surfaces as IOException
        // and the live server sees no extra request.
        assertThrows(IOException.class, () -> fixed.performRequest(null, deadNode, GET, null));
        assertEquals(liveHits, live.received.size());

        JdkHttpClient allDead = client(pool(deadUri));
        // The first call on a one-node pool fails on the refused connection and leaves that node
        // dead. The second call then finds no candidate and fails with the pool's own message.
        assertThrows(IOException.class, () -> allDead.performRequest(null, null, GET, null));
        IOException noneAlive = assertThrows(IOException.class, () -> allDead.performRequest(null, null, GET, null));
        assertEquals("No alive ES nodes available", noneAlive.getMessage());
    }

    @Test
    void asyncFailover() throws Exception {
        String deadUri = TestServer.uri(TestServer.freePort());
        TestServer live = server(TestServer.answering(200));
        TestServer unavailable = server(TestServer.answering(503));
        TestServer tooMany = server(TestServer.answering(429));

        NodePool failingOver = pool(deadUri, unavailable.uri(), live.uri());
        assertEquals(200, client(failingOver).performRequestAsync(null, null, GET, null).get().statusCode());
        // Both failures, the refused connection and the 503, are marked dead in the order tried
        // before the live node answers.
        assertEquals(JdkHttpClientTransport.nodesFromUris(deadUri, unavailable.uri()), failingOver.deadNodes().toList());

        NodePool tooManyThenLive = pool(tooMany.uri(), live.uri());
        assertEquals(200, client(tooManyThenLive).performRequestAsync(null, null, GET, null).get().statusCode());
        assertEquals(List.of(), tooManyThenLive.deadNodes().toList());

        JdkHttpClient allDead = client(pool(deadUri));
        CompletableFuture<TransportHttpClient.Response> refused = allDead.performRequestAsync(null, null, GET, null);
        // Asynchronous failures arrive through the future: get wraps the IOException in an
        // ExecutionException.
        assertTrue(assertThrows(ExecutionException.class, refused::get).getCause() instanceof IOException);
        ExecutionException noneAlive = assertThrows(ExecutionException.class,
                () -> allDead.performRequestAsync(null, null, GET, null).get());
        assertEquals("No alive ES nodes available", noneAlive.getCause().getMessage());
    }

    @Test
    void aWaitPastTheAcquireTimeoutFails() throws Exception {
        TestServer slow = server(TestServer.slow(500));
        // One connection and a 50 ms acquire timeout: the first request holds the only connection
        // for the server's 500 ms delay.
        JdkHttpClientTransport transport = transport(
                builder(slow.uri()).maxConnections(1).connectionAcquireTimeout(Duration.ofMillis(50)));
        double failures = count("connection-acquire-failures", null);

        CompletableFuture<TransportHttpClient.Response> first = transport.jdkHttpClient()
                .performRequestAsync(null, null, GET, null);
        // The blocking call finds the connection held, waits past 50 ms and fails, adding one
        // acquire failure; the first request still completes with 200.
        IOException timeout = assertThrows(IOException.class,
                () -> transport.jdkHttpClient().performRequest(null, null, GET, null));
        assertEquals("Timeout waiting for available connection after 50ms", timeout.getMessage());
        assertEquals(failures + 1, count("connection-acquire-failures", null));
        assertEquals(200, first.get().statusCode());
    }

    @Test
    void aPerCallRequestTimeoutOverridesTheTransports() throws Exception {
        TestServer slow = server(TestServer.slow(300));
        ElasticsearchClient client = new ElasticsearchClient(transport(builder(slow.uri())
                .requestTimeout(Duration.ofSeconds(5))));

        assertTrue(client.indices().exists(e -> e.index("books")).value());
        ElasticsearchClient shortCall = client
                .withTransportOptions(JdkHttpClientOptions.builder().requestTimeout(Duration.ofMillis(50)).build());
        // A 50 ms timeout set in per-call options replaces the transport's 5 s, so the same
        // request now fails with the JDK client's HttpTimeoutException, while the 300 ms delay fit
        // the longer limit.
        assertThrows(HttpTimeoutException.class, () -> shortCall.indices().exists(e -> e.index("books")));
    }

    @Test
    void requestsMoveTheCountersOfTheSharedRegistry() throws Exception {
        TestServer ok = server(TestServer.answering(200));
        TestServer notFound = server(TestServer.answering(404));
        TransportHttpClient.Request put = new TransportHttpClient.Request("PUT", "/", Map.of(), Map.of(),
                List.of(ByteBuffer.wrap("12345".getBytes(StandardCharsets.UTF_8))));
        // Baselines, because the registry is shared: successful requests, unsuccessful ones,
        // uploaded bytes and downloaded bytes.
        double[] before = {count("requests", "true"), count("requests", "false"), count("upload-bytes", null),
            count("download-bytes", null)};

        transport(ok.uri()).jdkHttpClient().performRequest(null, null, put, null);
        transport(notFound.uri()).jdkHttpClient().performRequest(null, null, GET, null);

        // The 200 answer is counted under success=true and the 404 under success=false, one each.
        assertEquals(before[0] + 1, count("requests", "true"));
        assertEquals(before[1] + 1, count("requests", "false"));
        // Upload counts the five body bytes of the PUT; download counts BODY twice, since both
        // answers, the 404 included, carry it.
        assertEquals(before[2] + 5, count("upload-bytes", null));
        assertEquals(before[3] + 2 * TestServer.BODY.length(), count("download-bytes", null));
    }

    /** Sums the counters of the shared registry by name, and by success tag where one is given. */
    private static double count(String name, String success) {
        // Meter names carry the elasticsearch-http-client prefix that IdFactory joins with a dot;
        // a null success sums the counter over every tag value.
        return MetricsRegistry.get().counters()
                .filter(c -> c.id().name().equals("elasticsearch-http-client." + name))
                .filter(c -> success == null || success.equals(Utils.getTagValue(c.id(), "success")))
                .mapToDouble(Counter::count).sum();
    }
}
