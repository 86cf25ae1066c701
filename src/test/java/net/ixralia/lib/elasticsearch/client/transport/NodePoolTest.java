/*
 * Checks NodePool's rotation and dead-node bookkeeping on three nodes that are never contacted.
 * Each call to candidates returns the alive nodes starting one position later than the call
 * before; dead nodes are skipped and listed by deadNodes, and markAlive returns a node to the
 * rotation. An empty or null node list is refused.
 */
package net.ixralia.lib.elasticsearch.client.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.elastic.clients.transport.http.TransportHttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class NodePoolTest {

    private static final List<TransportHttpClient.Node> NODES = JdkHttpClientTransport.nodesFromUris(
            "http://a:9200", "http://b:9200", "http://c:9200");
    private static final TransportHttpClient.Node A = NODES.get(0);
    private static final TransportHttpClient.Node B = NODES.get(1);
    private static final TransportHttpClient.Node C = NODES.get(2);

    private static List<TransportHttpClient.Node> next(NodePool pool) {
        List<TransportHttpClient.Node> candidates = new ArrayList<>();
        pool.candidates().forEachRemaining(candidates::add);
        return candidates;
    }

    @Test
    void candidatesRotateOverTheAliveNodes() {
        NodePool pool = new NodePool(NODES);
        assertEquals(List.of(A, B, C), next(pool));
        assertEquals(List.of(B, C, A), next(pool));

        pool.markDead(A);
        // The third call starts at C; A is skipped, so the order wraps to B.
        assertEquals(List.of(C, B), next(pool));
        pool.markDead(C);
        assertEquals(List.of(A, C), pool.deadNodes().toList());

        pool.markDead(B);
        Iterator<TransportHttpClient.Node> none = pool.candidates();
        // With every node dead the iterator is empty rather than failing.
        assertFalse(none.hasNext());

        pool.markAlive(C);
        assertEquals(List.of(C), next(pool));
    }

    @Test
    void aNullOrEmptyNodeListIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new NodePool(List.of()));
        assertThrows(IllegalArgumentException.class, () -> new NodePool(null));
    }
}
