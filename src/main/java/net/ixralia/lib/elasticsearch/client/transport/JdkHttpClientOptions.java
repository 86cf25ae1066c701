package net.ixralia.lib.elasticsearch.client.transport;

import co.elastic.clients.transport.DefaultTransportOptions;
import co.elastic.clients.transport.TransportOptions;
import co.elastic.clients.transport.http.HeaderMap;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Transport options with an optional per-call request timeout added.
 */
public final class JdkHttpClientOptions extends DefaultTransportOptions {

	/**
	 * Builder for {@link JdkHttpClientOptions}
	 */
	public static final class Builder implements TransportOptions.Builder {

		private HeaderMap headers;

		private Map<String, String> parameters;

		private Function<List<String>, Boolean> onWarnings;

		/**
		 * Null means the transport default is used.
		 */
		private Duration requestTimeout;

		/**
		 * Set the request timeout for this specific call, overriding the default
		 * timeout configured on the transport. When not set, the transport default
		 * is used.
		 *
		 * @param requestTimeout the timeout
		 * @return the builder instance
		 */
		public Builder requestTimeout(Duration requestTimeout) {
			this.requestTimeout = requestTimeout;
			return this;
		}

		@Override
		public Builder addHeader(String name, String value) {
			// The check ignores case. addHeader keeps earlier values of the same name, while
			// setHeader replaces them.
			if (name.equalsIgnoreCase("X-Elastic-Client-Meta")) {
				// X-Elastic-Client-Meta is never set through options
				return this;
			}
			if (headers == null) {
				headers = new HeaderMap();
			}
			headers.add(name, value);
			return this;
		}

		@Override
		public Builder setHeader(String name, String value) {
			if (name.equalsIgnoreCase("X-Elastic-Client-Meta")) {
				// X-Elastic-Client-Meta is never set through options
				return this;
			}

			if (headers == null) {
				headers = new HeaderMap();
			}
			headers.put(name, value);
			return this;
		}

		@Override
		public Builder removeHeader(String field) {
			if (headers != null) {
				headers.remove(field);
			}
			return this;
		}

		@Override
		public Builder setParameter(String name, String value) {
			if (parameters == null) {
				parameters = new HashMap<>();
			}
			parameters.put(name, value);
			return this;
		}

		@Override
		public Builder removeParameter(String name) {
			if (parameters != null) {
				parameters.remove(name);
			}
			return this;
		}

		@Override
		public Builder onWarnings(Function<List<String>, Boolean> callback) {
			this.onWarnings = callback;
			return this;
		}

		@Override
		public JdkHttpClientOptions build() {
			return new JdkHttpClientOptions(this);
		}
	}

	private final Duration requestTimeout;

	private JdkHttpClientOptions(Builder builder) {
		// Headers and parameters stay null when none were set.
		super(builder.headers, builder.parameters, builder.onWarnings);
		this.requestTimeout = builder.requestTimeout;
	}

	/**
	 * Get the request timeout set in this call options, or {@code null} if the
	 * transport default should be used.
	 *
	 * @return the request timeout
	 */
	public Duration requestTimeout() {
		return requestTimeout;
	}

	/**
	 * Create a new builder for {@link JdkHttpClientOptions}.
	 *
	 * @return a new builder
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Create {@link JdkHttpClientOptions} based on existing options. This creates
	 * a copy so it can be a bit costly.
	 *
	 * @return a new options object
	 */
	public static JdkHttpClientOptions of(TransportOptions options) {
		// Returns the same instance if already of this type. Null gives empty options. Other
		// options are copied without a timeout, and any X-Elastic-Client-Meta header is dropped.
		if (options instanceof JdkHttpClientOptions jdkOptions) {
			return jdkOptions;
		} else if (options == null) {
			return builder().build();
		}

		Builder builder = builder();
		for (var entry : options.headers()) {
			builder.addHeader(entry.getKey(), entry.getValue());
		}
		for (var entry : options.queryParameters().entrySet()) {
			builder.setParameter(entry.getKey(), entry.getValue());
		}
		if (options.onWarnings() != null) {
			builder.onWarnings(options.onWarnings());
		}
		return builder.build();
	}
}
