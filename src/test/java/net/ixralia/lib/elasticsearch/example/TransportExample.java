/*
 * Builds a JdkHttpClientTransport over the URIs in args that probes dead nodes every second, then
 * waits until a node answers. It indexes each nonblank input line with the blocking client and
 * reads every id back through the asynchronous client over the same transport. The transport is
 * closed when the try block ends.
 */
package net.ixralia.lib.elasticsearch.example;

import co.elastic.clients.elasticsearch.ElasticsearchAsyncClient;
import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.GetResponse;
import co.elastic.clients.elasticsearch.core.IndexResponse;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.SimpleJsonpMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.ixralia.configfile.elastic.ElasticsearchConfig;
import net.ixralia.lib.elasticsearch.client.transport.JdkHttpClientOptions;
import net.ixralia.lib.elasticsearch.client.transport.JdkHttpClientTransport;
import net.ixralia.metrics.registry.MetricsRegistry;

/**
 * Indexes the JSON documents given on standard input, one a line, into index "books" through the
 * nodes given as arguments, reads them back, and prints the transport's counters.
 */
public final class TransportExample {

    public static void main(String[] args) throws Exception {
        JdkHttpClientTransport transport = JdkHttpClientTransport
                .builder(JdkHttpClientTransport.nodesFromUris(args), new SimpleJsonpMapper())
                .failover(new ElasticsearchConfig.Client.Failover(Duration.ofSeconds(1), Duration.ofMillis(500)))
                .build();
        try (transport) {
            // Gives up with status 1 when no node has answered within 5 s, before any document is
            // sent.
            if (!transport.jdkHttpClient().awaitAliveNode(Duration.ofSeconds(5))) {
                System.out.println("no node answered");
                System.exit(1);
            }
            // The 5 s request timeout in these options applies to every call made through this
            // client, not to asyncClient, which is built without them.
            ElasticsearchClient client = new ElasticsearchClient(transport)
                    .withTransportOptions(JdkHttpClientOptions.builder().requestTimeout(Duration.ofSeconds(5)).build());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            List<String> ids = new ArrayList<>();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank()) {
                    continue;
                }
                // Ids count only the lines indexed, so blank lines leave no gaps: the lines a,
                // blank, b get ids 1 and 2.
                String id = String.valueOf(ids.size() + 1);
                JsonData document = JsonData.fromJson(line);
                IndexResponse indexed = client.index(i -> i.index("books").id(id).document(document));
                System.out.println("indexed " + id + ": " + indexed.result().jsonValue() + ", version " + indexed.version());
                ids.add(id);
            }

            ElasticsearchAsyncClient asyncClient = new ElasticsearchAsyncClient(transport);
            // One id beyond the last indexed is added so the loop also shows the not-found answer;
            // after three lines it reads 1 to 4, and id 4 is not found.
            ids.add(String.valueOf(ids.size() + 1));
            for (String id : ids) {
                // get on the returned future blocks, so reads happen one at a time in id order.
                GetResponse<JsonData> got = asyncClient.get(g -> g.index("books").id(id), JsonData.class).get();
                System.out.println(got.found() ? "read " + id + ": " + got.source().toJson() : "id " + id + " not found");
            }

            // Only counters named with the transport's prefix are printed, with their ids and
            // tags.
            MetricsRegistry.get().counters().filter(c -> c.id().name().startsWith("elasticsearch-http-client."))
                    .forEach(c -> System.out.println(c.id() + " = " + c.count()));
        }
    }
}
