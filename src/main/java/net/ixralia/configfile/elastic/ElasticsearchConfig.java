package net.ixralia.configfile.elastic;

import java.time.Duration;

/**
 * Elasticsearch settings, down to the client's failover probing.
 */
public final class ElasticsearchConfig {

    public static final class Client {

        /**
         * How often dead nodes are probed, and how long one probe may take.
         */
        public record Failover(Duration probePollInterval, Duration probeRequestTimeout) {
        }
    }
}
