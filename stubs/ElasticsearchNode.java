/*
 * Stand-in for an Elasticsearch node, for trying the library where no real server can be had.
 * It is not Elasticsearch: it answers only what the library and its example call.
 *
 *   java stubs/ElasticsearchNode.java 9201 9202
 *
 * Each port listens on 127.0.0.1; all ports share one in-memory store, so they act as the nodes
 * of one cluster. Stored bodies are kept as the text that came in and spliced into answers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ElasticsearchNode {

    private record Document(String source, long version, long seqNo) {
    }

    private static final Map<String, Document> store = new ConcurrentHashMap<>();
    private static final AtomicLong seqNo = new AtomicLong();

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: java stubs/ElasticsearchNode.java PORT [PORT...]");
            System.exit(2);
        }
        for (String port : args) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
            server.createContext("/", ElasticsearchNode::handle);
            server.start();
            System.out.println("stand-in Elasticsearch node listening on 127.0.0.1:" + port);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String[] parts = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("GET") && parts.length == 2 && parts[0].equals("_cluster") && parts[1].equals("health")) {
                answer(exchange, 200, "{\"cluster_name\":\"stand-in\",\"status\":\"green\",\"timed_out\":false}");
            } else if (parts.length == 3 && parts[1].equals("_doc") && method.equals("PUT")) {
                // The body is stored unparsed, unlike Elasticsearch, which rejects a body that is
                // not a JSON object with 400.
                index(exchange, decode(parts[0]), decode(parts[2]), body);
            } else if (parts.length == 3 && parts[1].equals("_doc") && method.equals("GET")) {
                get(exchange, decode(parts[0]), decode(parts[2]));
            } else {
                // Any other request gets 404 here, including HEAD of an index, which Elasticsearch
                // answers with 200 when the index exists.
                answer(exchange, 404, "{\"error\":\"no handler for " + method + " " + quote(exchange.getRequestURI().getPath())
                        + "\",\"status\":404}");
            }
        }
    }

    private static void index(HttpExchange exchange, String index, String id, String body) throws IOException {
        Document stored = store.compute(index + "/" + id,
                (key, old) -> new Document(body, old == null ? 1 : old.version() + 1, seqNo.getAndIncrement()));
        boolean created = stored.version() == 1;
        answer(exchange, created ? 201 : 200, "{" + names(index, id) + ",\"_version\":" + stored.version()
                + ",\"result\":\"" + (created ? "created" : "updated") + "\""
                + ",\"_shards\":{\"total\":1,\"successful\":1,\"failed\":0}"
                + ",\"_seq_no\":" + stored.seqNo() + ",\"_primary_term\":1}");
    }

    private static void get(HttpExchange exchange, String index, String id) throws IOException {
        Document stored = store.get(index + "/" + id);
        if (stored == null) {
            answer(exchange, 404, "{" + names(index, id) + ",\"found\":false}");
        } else {
            answer(exchange, 200, "{" + names(index, id) + ",\"_version\":" + stored.version()
                    + ",\"_seq_no\":" + stored.seqNo() + ",\"_primary_term\":1,\"found\":true,\"_source\":" + stored.source() + "}");
        }
    }

    private static String names(String index, String id) {
        return "\"_index\":\"" + quote(index) + "\",\"_id\":\"" + quote(id) + "\"";
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
