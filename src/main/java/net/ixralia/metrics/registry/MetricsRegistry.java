package net.ixralia.metrics.registry;

import com.netflix.spectator.api.DefaultRegistry;
import com.netflix.spectator.api.Registry;

/**
 * Process-wide Spectator registry. Every meter recorded through it can be read back from the same
 * instance.
 */
public final class MetricsRegistry {
    private static final Registry REGISTRY = new DefaultRegistry();

    private MetricsRegistry() {
    }

    public static Registry get() {
        return REGISTRY;
    }
}
