package net.ixralia.metrics.registry;

import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Registry;

/**
 * Creates meter ids named {@code prefix + "." + name} and tagged with the owning class, so
 * {@code name("requests")} under the prefix {@code elasticsearch-http-client} gives
 * {@code elasticsearch-http-client.requests}.
 */
public final class IdFactory {
    private final String prefix;
    private final Registry registry;
    private final Class<?> owner;

    public IdFactory(String prefix, Registry registry, Class<?> owner) {
        this.prefix = prefix;
        this.registry = registry;
        this.owner = owner;
    }

    public Id name(String name) {
        return registry.createId(prefix + "." + name).withTag("class", owner.getSimpleName());
    }
}
