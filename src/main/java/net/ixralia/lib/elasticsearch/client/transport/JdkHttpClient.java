/*
 * Implements the Elasticsearch transport's HTTP client interface on the JDK HttpClient, running
 * requests on virtual threads and spreading them over nodes supplied by a NodePool. Both
 * performRequest and performRequestAsync take candidate nodes in turn. For each candidate they
 * take a permit from a semaphore that caps requests in flight, then build and send the request. On
 * an I/O error, or on a retryable status when another candidate remains, they move to the next
 * node and mark nodes dead or alive in the pool as they go. Response bodies are read fully into
 * memory before being handed back. A NodeHealthProbe started by the constructor shares the pool
 * and the HttpClient.
 */
package net.ixralia.lib.elasticsearch.client.transport;

import co.elastic.clients.transport.TransportOptions;
import co.elastic.clients.transport.http.TransportHttpClient;
import co.elastic.clients.util.BinaryData;

import com.netflix.spectator.api.Clock;
import com.netflix.spectator.api.Counter;
import com.netflix.spectator.api.Registry;
import com.netflix.spectator.api.Timer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.ixralia.metrics.registry.IdFactory;
import net.ixralia.metrics.registry.MetricsRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JdkHttpClient implements TransportHttpClient {

	/**
	 * Response body held fully in memory as a byte array, so it can be written or read any number
	 * of times, which is why isRepeatable is true; asByteBuffer wraps the array without copying
	 * it.
	 */
	private record CachedBinaryData(byte[] data, String contentType) implements BinaryData {
		@Override
		public void writeTo(OutputStream out) throws IOException {
			out.write(data);
		}

		@Override
		public boolean isRepeatable() {
			return true;
		}

		@Override
		public ByteBuffer asByteBuffer() {
			return ByteBuffer.wrap(data);
		}

		@Override
		public InputStream asInputStream() {
			return new ByteArrayInputStream(data);
		}

		@Override
		public long size() {
			return data.length;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(JdkHttpClient.class);

	private final HttpClient httpClient;
	private final NodePool nodePool;
	private final ExecutorService virtualThreadExecutor;
	/**
	 * Caps concurrent requests across the blocking and async paths at maxConnections; each
	 * successful acquireConnection is paired with one release, in performRequest's finally block
	 * or in the async completion callback.
	 */
	private final Semaphore connectionLimiter;
	private final Duration requestTimeout;
	private final Duration connectionAcquireTimeout;
	private final Map<String, String> defaultHeaders;

	/**
	 * The metrics are static, so every client instance in the JVM adds to the same counters and
	 * timer.
	 */
	private static final Registry registry = MetricsRegistry.get();
	private static final IdFactory idFactory = new IdFactory("elasticsearch-http-client", registry,
			JdkHttpClient.class);

	private static final Timer connectionAcquireLatency = registry
			.timer(idFactory.name("connection-acquire-latency"));
	private static final Counter requestsSuccesses = registry
			.counter(idFactory.name("requests").withTag("success", true));
	private static final Counter requestsFailed = registry
			.counter(idFactory.name("requests").withTag("success", false));
	private static final Counter bytesUploaded = registry.counter(idFactory.name("upload-bytes"));
	private static final Counter bytesDownloaded = registry.counter(idFactory.name("download-bytes"));
	private static final Counter connectionAcquireWaits = registry
			.counter(idFactory.name("connection-acquire-waits"));
	private static final Counter connectionAcquireFailures = registry
			.counter(idFactory.name("connection-acquire-failures"));

	private static final Clock clock = registry.clock();

	private final NodeHealthProbe healthProbe;

	/**
	 * The health probe starts here, so a constructed client already polls nodes in the background
	 * until close; the HttpClient is fixed to HTTP/1.1 and runs its work on the virtual-thread
	 * executor.
	 */
	public JdkHttpClient(NodePool nodePool, int maxConnections, Duration connectTimeout, Duration requestTimeout,
			Duration connectionAcquireTimeout, Map<String, String> defaultHeaders, Duration probePollInterval,
			Duration probeRequestTimeout) {
		this.defaultHeaders = defaultHeaders;
		this.nodePool = nodePool;
		this.virtualThreadExecutor = Executors.newThreadPerTaskExecutor(
				Thread.ofVirtual().name("elasticsearch-client-request-", 0).factory());
		this.httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
				.connectTimeout(connectTimeout).executor(virtualThreadExecutor).build();
		this.connectionLimiter = new Semaphore(maxConnections);
		this.requestTimeout = requestTimeout;
		this.connectionAcquireTimeout = connectionAcquireTimeout;
		this.healthProbe = new NodeHealthProbe(nodePool, httpClient, probePollInterval, probeRequestTimeout);
		this.healthProbe.start();
	}

	/**
	 * Blocks until the pool yields a candidate or the timeout passes, forcing a probe round before
	 * each check and sleeping 200 ms between rounds. With a 1 s timeout this makes about five
	 * probes before returning false, and a zero timeout still probes once. On interrupt the flag
	 * is restored and false is returned.
	 */
	public boolean awaitAliveNode(Duration timeout) {
		long deadline = System.nanoTime() + timeout.toNanos();
		while (!nodePool.candidates().hasNext()) {
			healthProbe.probeOnce();
			if (nodePool.candidates().hasNext()) {
				return true;
			}

			if (System.nanoTime() >= deadline) {
				return false;
			}

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}

		return true;
	}

	/**
	 * Takes a permit without waiting first; only on contention does it count a wait, block for up
	 * to connectionAcquireTimeout and record how long the wait took. A timeout or interrupt counts
	 * a failure and surfaces as IOException, and in that case no permit is held.
	 */
	private void acquireConnection() throws IOException {
		if (!connectionLimiter.tryAcquire()) {
			logger.debug("Connection limit reached, waiting for available slot...");
			long waitStart = clock.monotonicTime();
			connectionAcquireWaits.increment();
			try {
				if (!connectionLimiter.tryAcquire(connectionAcquireTimeout.toMillis(), TimeUnit.MILLISECONDS)) {
					connectionAcquireFailures.increment();
					throw new IOException(
							"Timeout waiting for available connection after "
									+ connectionAcquireTimeout.toMillis() + "ms");
				}
			} catch (InterruptedException e) {
				connectionAcquireFailures.increment();
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while waiting for connection", e);
			}
			connectionAcquireLatency.record(clock.monotonicTime() - waitStart, TimeUnit.NANOSECONDS);
			logger.debug("Waited {}ms to acquire connection",
					Duration.ofNanos(System.nanoTime() - waitStart).toMillis());
		}
	}

	@Override
	public TransportOptions createOptions(TransportOptions options) {
		return JdkHttpClientOptions.of(options);
	}

	@Override
	public TransportHttpClient.Response performRequest(String endpointId, TransportHttpClient.Node node,
			TransportHttpClient.Request request, TransportOptions options) throws IOException {
		// An explicit node pins the request to that node with no failover; otherwise the pool
		// supplies the candidates in its own order.
		Iterator<TransportHttpClient.Node> candidates = node != null ? List.of(node).iterator()
				: nodePool.candidates();
		if (!candidates.hasNext()) {
			throw new IOException("No alive ES nodes available");
		}
		IOException lastException = null;
		while (candidates.hasNext()) {
			TransportHttpClient.Node currentNode = candidates.next();
			// Kept outside the try, so a failed acquire ends the whole call and never reaches the
			// finally that would release a permit it never got.
			acquireConnection();
			try {
				HttpRequest httpRequest = buildHttpRequest(currentNode, request, options);
				HttpResponse<InputStream> response = httpClient.send(httpRequest,
						HttpResponse.BodyHandlers.ofInputStream());
				int statusCode = response.statusCode();
				// A retryable status is retried only while another candidate remains; on the last
				// candidate it is returned as the response. Example: with two candidates, if the
				// first answers 503 it is marked dead, its body is drained and the second is
				// tried; a 503 from the second then comes back to the caller.
				boolean isLastCandidate = !candidates.hasNext();
				if (isRetryStatus(statusCode) && !isLastCandidate) {
					if (isMarkDeadStatus(statusCode)) {
						nodePool.markDead(currentNode);
					}
					drainBody(response);
					continue;
				}
				// A retryable status that ends the loop leaves the node's state unchanged, neither
				// alive nor dead.
				if (!isRetryStatus(statusCode)) {
					nodePool.markAlive(currentNode);
				}
				trackResponseStatus(response);
				return new JdkResponse(response, currentNode, readResponseBody(response));
			} catch (IOException e) {
				nodePool.markDead(currentNode);
				if (lastException != null) {
					e.addSuppressed(lastException);
				}
				lastException = e;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Request interrupted", e);
			} finally {
				connectionLimiter.release();
			}
		}
		throw lastException != null ? lastException : new IOException("No alive ES nodes available");
	}

	/**
	 * Retryable status codes.
	 */
	private static boolean isRetryStatus(int statusCode) {
		// 409 and 429 send the request to another node but, unlike the 5xx codes, do not mark the
		// node dead.
		return statusCode == 502 || // Bad Gateway
			statusCode == 503 || // Service Unavailable
			statusCode == 504 || // Gateway Timeout
			statusCode == 409 || // Conflict
			statusCode == 429; // Too Many Requests
	}

	/**
	 * Subset of {@link #isRetryStatus} for which the targeted node is marked dead.
	 */
	private static boolean isMarkDeadStatus(int statusCode) {
		return statusCode == 502 || statusCode == 503 || statusCode == 504;
	}

	/**
	 * Drain a response body best-effort so the underlying HTTP connection can be reused.
	 */
	private static void drainBody(HttpResponse<InputStream> response) {
		try (InputStream body = response.body()) {
			if (body != null) {
				body.transferTo(OutputStream.nullOutputStream());
			}
		} catch (IOException ignored) {
			// best-effort
		}
	}

	/**
	 * Reads the whole body before the response is returned and counts its bytes as downloaded. A
	 * read failure is logged and yields null, so the caller still gets the status and headers but
	 * no body. A missing Content-Type is reported as application/json.
	 */
	private CachedBinaryData readResponseBody(HttpResponse<InputStream> response) {
		InputStream body = response.body();
		if (body == null) {
			return null;
		}
		String contentTypeString = response.headers().firstValue("Content-Type").orElse(null);
		byte[] data;
		try {
			data = body.readAllBytes();
			bytesDownloaded.add(data.length);
		} catch (IOException e) {
			logger.error("IOException reading response", e);
			return null;
		}
		return new CachedBinaryData(data, contentTypeString != null ? contentTypeString : "application/json");
	}

	/**
	 * Only 2xx counts as success, and any other status that reaches the caller counts as failed,
	 * including a retryable one from the last candidate; responses skipped during failover are not
	 * counted.
	 */
	private void trackResponseStatus(HttpResponse<InputStream> response) {
		int statusCode = response.statusCode();
		if (statusCode >= 200 && statusCode < 300) {
			requestsSuccesses.increment();
		} else {
			requestsFailed.increment();
		}
	}

	@Override
	public CompletableFuture<TransportHttpClient.Response> performRequestAsync(String endpointId,
			TransportHttpClient.Node node, TransportHttpClient.Request request, TransportOptions options) {
		// Chooses candidates the same way as the blocking path; an empty pool fails the returned
		// future instead of throwing.
		Iterator<TransportHttpClient.Node> candidates = node != null ? List.of(node).iterator()
				: nodePool.candidates();
		CompletableFuture<TransportHttpClient.Response> future = new CompletableFuture<>();
		if (!candidates.hasNext()) {
			future.completeExceptionally(new IOException("No alive ES nodes available"));
			return future;
		}
		attemptAsync(candidates, request, options, future, null);
		return future;
	}

	/**
	 * One step of async failover: each call tries a single candidate and, from the completion
	 * callback, calls itself again with the same iterator. It carries the latest failure along, so
	 * the final exception keeps earlier ones as suppressed. The next attempt starts only after the
	 * previous one completes, so the iterator is never advanced concurrently.
	 */
	private void attemptAsync(Iterator<TransportHttpClient.Node> candidates, TransportHttpClient.Request request,
			TransportOptions options, CompletableFuture<TransportHttpClient.Response> future,
			IOException previousFailure) {
		if (!candidates.hasNext()) {
			future.completeExceptionally(
					previousFailure != null ? previousFailure : new IOException("No alive ES nodes available"));
			return;
		}
		TransportHttpClient.Node node = candidates.next();
		try {
			// Can block the calling thread for up to the acquire timeout even on this path; a
			// failure ends the future without trying further candidates.
			acquireConnection();
		} catch (IOException e) {
			if (previousFailure != null) {
				e.addSuppressed(previousFailure);
			}
			future.completeExceptionally(e);
			return;
		}
		HttpRequest httpRequest;
		try {
			httpRequest = buildHttpRequest(node, request, options);
		} catch (IOException e) {
			// The permit was taken but nothing will be sent, so it is given back here.
			connectionLimiter.release();
			if (previousFailure != null) {
				e.addSuppressed(previousFailure);
			}
			future.completeExceptionally(e);
			return;
		}
		httpClient.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofInputStream())
			.whenComplete((response, error) -> {
				// Released first, so that a retry started below takes a fresh permit and each
				// attempt gives back exactly one.
				connectionLimiter.release();
				if (error != null) {
					Throwable cause = error;
					// Unwraps a CompletionException so the recorded error is the real cause;
					// causes that are not IOExceptions are wrapped in one.
					if (cause instanceof CompletionException ce && ce.getCause() != null) {
						cause = ce.getCause();
					}
					IOException ioCause = cause instanceof IOException ioException ? ioException : new IOException(cause);
					nodePool.markDead(node);
					if (previousFailure != null) {
						ioCause.addSuppressed(previousFailure);
					}
					if (candidates.hasNext()) {
						attemptAsync(candidates, request, options, future, ioCause);
					} else {
						future.completeExceptionally(ioCause);
					}
					return;
				}
				int statusCode = response.statusCode();
				boolean isLastCandidate = !candidates.hasNext();
				if (isRetryStatus(statusCode) && !isLastCandidate) {
					if (isMarkDeadStatus(statusCode)) {
						nodePool.markDead(node);
					}
					drainBody(response);
					// The previous failure is passed on unchanged because a retryable status is
					// not an exception.
					attemptAsync(candidates, request, options, future, previousFailure);
				} else {
					if (!isRetryStatus(statusCode)) {
						nodePool.markAlive(node);
					}
					trackResponseStatus(response);
					future.complete(new JdkResponse(response, node, readResponseBody(response)));
				}
			});
	}

	private HttpRequest buildHttpRequest(TransportHttpClient.Node node, TransportHttpClient.Request request,
			TransportOptions options) throws IOException {
		// A per-call timeout from JdkHttpClientOptions wins over the client default; options of
		// another type are converted without a timeout, so they get the default.
		URI uri = buildUri(node, request);
		JdkHttpClientOptions requestOptions = JdkHttpClientOptions.of(options);
		Duration timeout = requestOptions.requestTimeout() != null ? requestOptions.requestTimeout()
				: requestTimeout;
		HttpRequest.Builder builder = HttpRequest.newBuilder().uri(uri).timeout(timeout);
		HttpRequest.BodyPublisher bodyPublisher = buildBodyPublisher(request);
		builder.method(request.method(), bodyPublisher);
		// client-level default headers (set once on the transport)
		for (Map.Entry<String, String> header : defaultHeaders.entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}
		// per-request headers set by the high-level client
		for (Map.Entry<String, String> entry : request.headers().entrySet()) {
			builder.header(entry.getKey(), entry.getValue());
		}
		// per-call options headers
		for (Map.Entry<String, String> header : requestOptions.headers()) {
			builder.header(header.getKey(), header.getValue());
		}
		// HttpRequest.Builder.header adds a value rather than replacing it, so a name set in more
		// than one of the three sources is sent with every value, defaults first.
		return builder.build();
	}

	private URI buildUri(TransportHttpClient.Node node, TransportHttpClient.Request request) {
		StringBuilder uriBuilder = new StringBuilder(node.uri().toString());
		String path = request.path();
		if (uriBuilder.charAt(uriBuilder.length() - 1) == '/' && path.startsWith("/")) {
			uriBuilder.setLength(uriBuilder.length() - 1);
		}
		uriBuilder.append(path);
		Map<String, String> queryParams = request.queryParams();
		if (queryParams != null && !queryParams.isEmpty()) {
			boolean first = !path.contains("?");
			for (Map.Entry<String, String> param : queryParams.entrySet()) {
				uriBuilder.append(first ? '?' : '&');
				first = false;
				uriBuilder.append(encodeUriComponent(param.getKey()));
				uriBuilder.append('=');
				uriBuilder.append(encodeUriComponent(param.getValue()));
			}
		}
		return URI.create(uriBuilder.toString());
	}

	private String encodeUriComponent(String raw) {
		return URLEncoder.encode(raw, StandardCharsets.UTF_8);
	}

	/**
	 * Copies every buffer into one byte array; duplicate leaves each buffer's own position
	 * untouched, so the same body can be read again when failover builds the request for the next
	 * node. Upload bytes are counted on every build, retries included.
	 */
	private HttpRequest.BodyPublisher buildBodyPublisher(TransportHttpClient.Request request) throws IOException {
		Iterable<ByteBuffer> body = request.body();
		if (body == null) {
			return HttpRequest.BodyPublishers.noBody();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ByteBuffer buffer : body) {
			ByteBuffer copy = buffer.duplicate();
			byte[] bytes = new byte[copy.remaining()];
			copy.get(bytes);
			out.write(bytes);
		}
		bytesUploaded.add(out.size());
		return HttpRequest.BodyPublishers.ofByteArray(out.toByteArray());
	}

	@Override
	public void close() throws IOException {
		// The probe is stopped first, then the executor, whose close waits for tasks it has
		// already started.
		healthProbe.close();
		virtualThreadExecutor.close();
	}

	/**
	 * The body was already read to its end, so close only releases the stream, and the volatile
	 * flag keeps later calls from closing it again.
	 */
	private static class JdkResponse implements TransportHttpClient.Response {
		private final HttpResponse<InputStream> httpResponse;
		private final TransportHttpClient.Node node;
		private final CachedBinaryData bodyData;
		private volatile boolean closed;

		JdkResponse(HttpResponse<InputStream> httpResponse, TransportHttpClient.Node node,
				CachedBinaryData bodyData) {
			this.httpResponse = httpResponse;
			this.node = node;
			this.bodyData = bodyData;
		}

		@Override
		public TransportHttpClient.Node node() {
			return node;
		}

		@Override
		public int statusCode() {
			return httpResponse.statusCode();
		}

		@Override
		public String header(String name) {
			return httpResponse.headers().firstValue(name).orElse(null);
		}

		@Override
		public List<String> headers(String name) {
			List<String> values = httpResponse.headers().allValues(name);
			return values.isEmpty() ? Collections.emptyList() : values;
		}

		@Override
		public BinaryData body() throws IOException {
			return bodyData;
		}

		@Override
		public Object originalResponse() {
			return httpResponse;
		}

		@Override
		public void close() throws IOException {
			if (!closed) {
				closed = true;
				httpResponse.body().close();
			}
		}
	}

}
