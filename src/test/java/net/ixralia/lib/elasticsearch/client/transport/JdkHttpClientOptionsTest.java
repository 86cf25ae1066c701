/*
 * Checks that JdkHttpClientOptions drops the X-Elastic-Client-Meta header in any letter case,
 * whether it arrives through the builder's add and set or is copied by of from other
 * TransportOptions. Other headers, query parameters and an unset request timeout pass through
 * unchanged.
 */
package net.ixralia.lib.elasticsearch.client.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import co.elastic.clients.transport.DefaultTransportOptions;
import co.elastic.clients.transport.TransportOptions;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JdkHttpClientOptionsTest {

    /**
     * Collectors.toMap throws on a repeated name, so a header kept twice would fail the test
     * rather than be hidden.
     */
    private static Map<String, String> headers(TransportOptions options) {
        return options.headers().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Test
    void xElasticClientMetaIsNeverSetThroughOptions() {
        JdkHttpClientOptions options = JdkHttpClientOptions.builder()
                .addHeader("X-Elastic-Client-Meta", "es=8")
                .setHeader("x-elastic-client-meta", "es=8")
                .setHeader("X-Opaque-Id", "call-1")
                .build();
        assertEquals(Map.of("X-Opaque-Id", "call-1"), headers(options));
    }

    @Test
    void ofKeepsTheHeadersOfOtherOptions() {
        TransportOptions other = new DefaultTransportOptions.Builder()
                .addHeader("X-Opaque-Id", "call-1")
                .addHeader("X-Elastic-Client-Meta", "es=8")
                .setParameter("pretty", "true")
                .build();
        JdkHttpClientOptions options = JdkHttpClientOptions.of(other);
        assertEquals(Map.of("X-Opaque-Id", "call-1"), headers(options));
        assertEquals(Map.of("pretty", "true"), options.queryParameters());
        assertEquals(null, options.requestTimeout());
        // of(null) is accepted and gives an empty header collection.
        assertEquals(List.of(), List.copyOf(JdkHttpClientOptions.of(null).headers()));
    }
}
