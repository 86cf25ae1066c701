/*
 * Plugs the JDK-based HTTP client into the Elasticsearch Java client's transport base class, which
 * performs calls through it using the given JsonpMapper. Callers build node lists from URI strings
 * and set limits and timeouts on the Builder. build then creates the NodePool and the
 * JdkHttpClient that uses it. The client is kept so callers can reach awaitAliveNode and similar
 * methods through jdkHttpClient.
 */
package net.ixralia.lib.elasticsearch.client.transport;

import co.elastic.clients.json.JsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransportBase;
import co.elastic.clients.transport.http.TransportHttpClient;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.ixralia.configfile.elastic.ElasticsearchConfig;

public final class JdkHttpClientTransport extends ElasticsearchTransportBase {
	public static Builder builder(List<TransportHttpClient.Node> nodes, JsonpMapper jsonpMapper) {
		return new Builder(nodes, jsonpMapper);
	}

	/**
	 * URI.create throws IllegalArgumentException for a malformed host string, so bad configuration
	 * fails here rather than at the first request.
	 */
	public static List<TransportHttpClient.Node> nodesFromUris(String... httpHosts) {
		return Arrays.stream(httpHosts).map(s -> new TransportHttpClient.Node(URI.create(s))).toList();
	}

	public static List<TransportHttpClient.Node> nodesFromUris(List<String> httpHosts) {
		return httpHosts.stream().map(s -> new TransportHttpClient.Node(URI.create(s))).toList();
	}

	private final JdkHttpClient httpClient;

	private JdkHttpClientTransport(JdkHttpClient httpClient, JsonpMapper jsonpMapper) {
		super(httpClient, null, jsonpMapper);
		this.httpClient = httpClient;
	}

	public JdkHttpClient jdkHttpClient() {
		return httpClient;
	}

	public static class Builder {

		private final List<TransportHttpClient.Node> nodes;
		private final JsonpMapper jsonpMapper;
		/**
		 * Defaults used when a setter is not called: 128 concurrent requests, a 10 s connect
		 * timeout, 30 s request and acquire timeouts, and no extra headers.
		 */
		private int maxConnections = 128;
		private Duration connectTimeout = Duration.ofSeconds(10);
		private Duration requestTimeout = Duration.ofSeconds(30);
		private Duration connectionAcquireTimeout = Duration.ofSeconds(30);
		private Map<String, String> defaultHeaders = Map.of();
		/**
		 * Default failover settings; build reads only their probePollInterval and
		 * probeRequestTimeout.
		 */
		private ElasticsearchConfig.Client.Failover failover = new ElasticsearchConfig.Client.Failover(
				Duration.ofSeconds(10), Duration.ofSeconds(2));

		private Builder(List<TransportHttpClient.Node> nodes, JsonpMapper jsonpMapper) {
			this.nodes = nodes;
			this.jsonpMapper = jsonpMapper;
		}

		public Builder maxConnections(int maxConnections) {
			this.maxConnections = maxConnections;
			return this;
		}

		public Builder connectTimeout(Duration connectTimeout) {
			this.connectTimeout = connectTimeout;
			return this;
		}

		public Builder requestTimeout(Duration requestTimeout) {
			this.requestTimeout = requestTimeout;
			return this;
		}

		public Builder connectionAcquireTimeout(Duration connectionAcquireTimeout) {
			this.connectionAcquireTimeout = connectionAcquireTimeout;
			return this;
		}

		public Builder defaultHeaders(Map<String, String> defaultHeaders) {
			this.defaultHeaders = defaultHeaders;
			return this;
		}

		public Builder failover(ElasticsearchConfig.Client.Failover failover) {
			this.failover = failover;
			return this;
		}

		/**
		 * Each call makes a new pool and client, and the client starts its health probe at once,
		 * so each built transport runs its own background probing until the JdkHttpClient is
		 * closed.
		 */
		public JdkHttpClientTransport build() {
			NodePool nodePool = new NodePool(nodes);
			JdkHttpClient client = new JdkHttpClient(nodePool, maxConnections, connectTimeout, requestTimeout,
					connectionAcquireTimeout, defaultHeaders, failover.probePollInterval(), failover.probeRequestTimeout());
			return new JdkHttpClientTransport(client, jsonpMapper);
		}
	}
}
