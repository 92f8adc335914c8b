package com.mineza.policy.ai_routing;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Resolves {@link Named} resources by their {@link Named#name()}.
 */
public final class NamedRegistry<T extends Named> {

    private final Map<String, T> byName;

    public NamedRegistry(final List<T> entries) {
        final LinkedHashMap<String, T> registry = new LinkedHashMap<>();
        // Names that normalise alike collide, and the later entry wins.
        entries.forEach(entry -> registry.put(normalise(entry.name()), entry));
        // The copy is unmodifiable and does not keep insertion order.
        this.byName = Map.copyOf(registry);
    }

    /** The normalised names that can be looked up. */
    public Set<String> names() {
        return byName.keySet();
    }

    public boolean contains(final String name) {
        return find(name).isPresent();
    }

    public Optional<T> find(final String name) {
        // Null or blank names never match anything.
        return name == null || name.isBlank() ? Optional.empty() : Optional.ofNullable(byName.get(normalise(name)));
    }

    // Lookups ignore case and surrounding whitespace.
    private static String normalise(final String name) {
        return name.trim().toUpperCase(Locale.ROOT);
    }
}
