package com.mineza.policy.ai_routing.selector;

import com.mineza.policy.ai_routing.NamedRegistry;

import java.util.List;
import java.util.Set;

/**
 * Registry of {@link ModelSelector} strategies, by name. Default strategies:
 * {@code RANDOM} (the band's candidates, shuffled), {@code WEIGHTED} (drawn by declared
 * weight) and {@code ROUND_ROBIN} (rotates the declared order, with a cursor per band).
 */
public class ModelSelectors {

    /** The built-in strategies used by the no-argument constructor. */
    public static List<ModelSelector> defaults() {
        // Each call builds new instances. The round-robin instance here is a prototype; bands use
        // the copies returned by forBand.
        return List.of(new RandomSelector(), new WeightedSelector(), new RoundRobinSelector());
    }

    private final NamedRegistry<ModelSelector> registry;

    /** Defaults only. */
    public ModelSelectors() {
        this(defaults());
    }

    /** Registers exactly the given selectors. */
    public ModelSelectors(List<ModelSelector> selectors) {
        this.registry = new NamedRegistry<>(selectors);
    }

    /** Names of the registered selectors. */
    public Set<String> names() {
        return registry.names();
    }

    /** Tells whether a selector is registered under the name. */
    public boolean contains(String name) {
        return registry.contains(name);
    }

    /**
     * Resolves the named selector. A null or blank name selects the default
     * {@code ROUND_ROBIN}; an unknown name is a configuration error.
     */
    public ModelSelector get(String name) {
        if (name == null || name.isBlank()) {
            // Throws NoSuchElementException, not IllegalArgumentException, when a custom registry
            // lacks ROUND_ROBIN.
            return registry.find(RoundRobinSelector.NAME).orElseThrow();
        }
        return registry
            .find(name)
            .orElseThrow(() ->
                new IllegalArgumentException("Unknown selector '" + name + "'. Known selectors: " + names())
            );
    }
}
