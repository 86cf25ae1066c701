package net.ixralia.lib.elasticsearch.client.transport;

import co.elastic.clients.transport.http.TransportHttpClient;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe pool of hosts the transport may route requests to. Maintains
 * the original host list as an immutable snapshot and tracks a dead set;
 * candidates are returned in round-robin order from the previous call,
 * skipping past dead entries.
 *
 * <p>The original list is never mutated — the dead set is the source of
 * truth.
 */
public final class NodePool {
    private static final Logger logger = LoggerFactory.getLogger(NodePool.class);

    private final List<TransportHttpClient.Node> nodes;
    private final AtomicInteger counter;
    private final Set<TransportHttpClient.Node> blacklist;

    public NodePool(List<TransportHttpClient.Node> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            throw new IllegalArgumentException("Node list cannot be null or empty");
        }
        // Copies the list, so later changes to the caller's list never reach the pool. Null
        // elements make List.copyOf throw.
        this.nodes = List.copyOf(nodes);
        this.counter = new AtomicInteger(0);
        // A concurrent set lets request threads and the probe thread mark nodes without locking.
        this.blacklist = ConcurrentHashMap.newKeySet();
        logger.info("node pool initialized: {}", this);
    }

    /**
     * Lazy iterator over the candidates, starting at the next round-robin
     * offset and yielding only alive entries. Returns an empty iterator when
     * every node is currently dead.
     */
    public Iterator<TransportHttpClient.Node> candidates() {
        // After Integer.MAX_VALUE calls the counter wraps to negative. The iterator's floorMod
        // keeps the start offset in range.
        return new RotatingIterator(nodes, blacklist, counter.getAndIncrement());
    }

    /** Stream of currently marked-dead nodes (always a subset of {@link #nodes()}). */
    public Stream<TransportHttpClient.Node> deadNodes() {
        // Filters the configured list rather than streaming the dead set. This keeps configuration
        // order and skips nodes marked dead that were never configured.
        return nodes.stream().filter(blacklist::contains);
    }

    public void markDead(TransportHttpClient.Node node) {
        // add returns false for a node already dead, so repeated failures log only once.
        if (blacklist.add(node)) {
            logger.info("marking node {} as dead. pool is now: {}", node, this);
        }
    }

    public void markAlive(TransportHttpClient.Node node) {
        if (blacklist.remove(node)) {
            logger.info("marking node {} as alive. pool is now {}", node, this);
        }
    }

    public boolean isDead(TransportHttpClient.Node node) {
        return blacklist.contains(node);
    }

    /** Immutable snapshot of the configured cluster nodes (alive and dead). */
    public List<TransportHttpClient.Node> nodes() {
        return nodes;
    }

    /** Number of nodes configured at construction time. */
    public int size() {
        return nodes.size();
    }

    @Override
    public String toString() {
        return "NodePool[alive=[" + nodes.stream().filter(n -> !blacklist.contains(n))
                .map(Object::toString).collect(Collectors.joining(", ")) + "], dead=["
                + blacklist.stream().map(Object::toString).collect(Collectors.joining(", ")) + "]]";
    }

    /**
     * Iterator that yields alive nodes in round-robin order starting at
     * {@code startIndex}, wrapping around at most once. Pre-fetches the next
     * value so that {@link #hasNext()} is cheap and consistent with
     * {@link #next()}.
     */
    private static final class RotatingIterator implements Iterator<TransportHttpClient.Node> {
        private final List<TransportHttpClient.Node> nodes;
        private final Set<TransportHttpClient.Node> blacklist;
        private final int size;
        private final int start;
        private int seen;
        private TransportHttpClient.Node nextValue;

        RotatingIterator(List<TransportHttpClient.Node> nodes, Set<TransportHttpClient.Node> blacklist,
                int startIndex) {
            this.nodes = nodes;
            this.blacklist = blacklist;
            this.size = nodes.size();
            // floorMod maps negatives into [0, size). For example, a counter of -1 with size 3
            // gives start 2.
            this.start = Math.floorMod(startIndex, size);
            this.seen = 0;
            // Prefetching reads the dead set live. A node marked dead after it was prefetched may
            // still be returned.
            this.nextValue = computeNext();
        }

        @Override
        public boolean hasNext() {
            return nextValue != null;
        }

        @Override
        public TransportHttpClient.Node next() {
            if (nextValue == null) {
                throw new NoSuchElementException();
            }
            TransportHttpClient.Node out = nextValue;
            nextValue = computeNext();
            return out;
        }

        private TransportHttpClient.Node computeNext() {
            // seen caps the visits at size, so each node is considered once. If every node is
            // dead, this returns null.
            while (seen < size) {
                // With size 3 and start 2, the indices visited are 2, 0, 1.
                TransportHttpClient.Node candidate = nodes.get((start + seen) % size);
                seen++;
                if (!blacklist.contains(candidate)) {
                    return candidate;
                }
            }
            return null;
        }
    }
}
