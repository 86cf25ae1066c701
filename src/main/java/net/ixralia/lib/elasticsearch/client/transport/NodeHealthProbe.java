/*
 * Returns dead nodes of a shared NodePool to service: after start, one scheduler thread
 * periodically sends each dead node a GET on a health path resolved against its URI. A reply below
 * 500 marks the node alive, while a 5xx reply or a send failure keeps it dead. close stops the
 * polling.
 */
package net.ixralia.lib.elasticsearch.client.transport;

import co.elastic.clients.transport.http.TransportHttpClient;

import java.io.Closeable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background probe polling previously dead nodes on a fixed cadence and
 * returning them to the alive set as soon as they answer a cheap
 * {@code GET /_cluster/health?local=true} request.
 *
 * <p>The probe runs on a single-threaded scheduled executor backed by virtual
 * threads. While no node is dead, no probes are issued.
 */
public final class NodeHealthProbe implements Closeable {
    private static final Logger logger = LoggerFactory.getLogger(NodeHealthProbe.class);

    private final NodePool pool;
    private final HttpClient httpClient;
    private final Duration pollInterval;
    private final Duration probeRequestTimeout;
    private final ScheduledExecutorService scheduler;

    /**
     * Relative, so URI.resolve puts it after the last slash of the node URI's path, and a final
     * path segment without a trailing slash is replaced.
     */
    private static final String HEALTH_PATH = "_cluster/health?local=true&timeout=1s";

    public NodeHealthProbe(NodePool pool, HttpClient httpClient, Duration pollInterval, Duration probeRequestTimeout) {
        this.pool = pool;
        this.httpClient = httpClient;
        this.pollInterval = pollInterval;
        this.probeRequestTimeout = probeRequestTimeout;
        this.scheduler = Executors.newScheduledThreadPool(1,
                Thread.ofVirtual().name("es-health-probe-", 0).factory());
    }

    public void start() {
        // Each cycle starts one pollInterval after the previous one ends, so cycles never overlap.
        // An interval under one millisecond truncates to zero, which the scheduler rejects.
        scheduler.scheduleWithFixedDelay(this::probeOnce, pollInterval.toMillis(), pollInterval.toMillis(),
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        // Interrupts a running probe, which then leaves the pool unchanged through the
        // InterruptedException branch.
        scheduler.shutdownNow();
    }

    void probeOnce() {
        // Nodes are probed one after another on the single scheduler thread, so a cycle lasts
        // about the sum of their request times.
        pool.deadNodes().forEach(this::probe);
    }

    private void probe(TransportHttpClient.Node node) {
        URI uri = node.uri().resolve(HEALTH_PATH);
        HttpRequest request = HttpRequest.newBuilder().uri(uri).GET().timeout(probeRequestTimeout).build();

        try {
            var response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            // Any answer below 500, such as 401 or 404, proves the node reachable.
            if (response.statusCode() < 500) {
                pool.markAlive(node);
                logger.info("node {} is back", node);
            } else {
                pool.markDead(node);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.debug("node {} still unreachable: {}", node, e.toString());
            pool.markDead(node);
        }
    }
}
