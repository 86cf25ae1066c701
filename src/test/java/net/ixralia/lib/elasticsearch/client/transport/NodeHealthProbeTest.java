/*
 * Checks the probing that brings dead nodes back. After a refused request marks a node dead, a
 * server started on the same port is found by a GET of /_cluster/health and the node returns to
 * the pool; closing the transport stops further probes. awaitAliveNode is checked both while
 * nothing answers, where it returns false after its wait, and once a server is up, where it
 * returns true.
 */
package net.ixralia.lib.elasticsearch.client.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.elastic.clients.json.SimpleJsonpMapper;
import co.elastic.clients.transport.http.TransportHttpClient;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.ixralia.configfile.elastic.ElasticsearchConfig;

import org.junit.jupiter.api.Test;

class NodeHealthProbeTest {

    private static final TransportHttpClient.Request GET = new TransportHttpClient.Request("GET", "/", Map.of(),
            Map.of(), null);

    /**
     * The node's port has no listener until a test starts TestServer.onPort on it; each probe
     * request may take 500 ms.
     */
    private static JdkHttpClientTransport transport(int port, Duration probePollInterval) {
        return JdkHttpClientTransport
                .builder(JdkHttpClientTransport.nodesFromUris(TestServer.uri(port)), new SimpleJsonpMapper())
                .failover(new ElasticsearchConfig.Client.Failover(probePollInterval, Duration.ofMillis(500)))
                .build();
    }

    @Test
    void theProbePutsADeadNodeBackAndStopsOnClose() throws Exception {
        int port = TestServer.freePort();
        NodePool pool = new NodePool(JdkHttpClientTransport.nodesFromUris(TestServer.uri(port)));
        // Built on its own pool so the test can watch isDead; it takes the same 50 ms and 500 ms
        // pair that transport passes as Failover.
        JdkHttpClient client = new JdkHttpClient(pool, 8, Duration.ofSeconds(1), Duration.ofSeconds(2),
                Duration.ofSeconds(1), Map.of(), Duration.ofMillis(50), Duration.ofMillis(500));
        try {
            assertThrows(IOException.class, () -> client.performRequest(null, null, GET, null));
            assertTrue(pool.isDead(pool.nodes().get(0)));
            try (TestServer server = TestServer.onPort(port)) {
                long deadline = System.nanoTime() + Duration.ofSeconds(5).toNanos();
                // Polls every 20 ms for at most 5 s, so a probe that never succeeds ends in the
                // assertion below instead of hanging.
                while (pool.isDead(pool.nodes().get(0)) && System.nanoTime() < deadline) {
                    Thread.sleep(20);
                }
                assertEquals(List.of(), pool.deadNodes().toList());
                TestServer.Received probe = server.received.get(0);
                assertEquals("GET", probe.method());
                assertEquals("/_cluster/health", probe.uri().getPath());
                // The first request the new server sees is the probe itself: a GET of
                // /_cluster/health with local=true&timeout=1s.
                assertEquals("local=true&timeout=1s", probe.uri().getQuery());
            }
        } finally {
            client.close();
        }

        int closedPort = TestServer.freePort();
        JdkHttpClientTransport closed = transport(closedPort, Duration.ofMillis(50));
        assertThrows(IOException.class, () -> closed.jdkHttpClient().performRequest(null, null, GET, null));
        closed.close();
        try (TestServer server = TestServer.onPort(closedPort)) {
            // 300 ms covers six 50 ms poll intervals after close, with no request arriving.
            Thread.sleep(300);
            assertEquals(List.of(), server.received);
        }
    }

    @Test
    void awaitAliveNodeWaitsForAnAnswer() throws Exception {
        int port = TestServer.freePort();
        try (JdkHttpClientTransport transport = transport(port, Duration.ofSeconds(30))) {
            assertThrows(IOException.class, () -> transport.jdkHttpClient().performRequest(null, null, GET, null));
            assertFalse(transport.jdkHttpClient().awaitAliveNode(Duration.ofMillis(100)));
            try (TestServer server = TestServer.onPort(port)) {
                assertTrue(transport.jdkHttpClient().awaitAliveNode(Duration.ofSeconds(5)));
            }
        }
    }
}
