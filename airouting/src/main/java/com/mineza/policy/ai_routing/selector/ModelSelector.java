package com.mineza.policy.ai_routing.selector;

import com.mineza.policy.ai_routing.Named;

/**
 * Orders a band's candidates into the failover chain. Strategies are selected by name in the
 * configuration.
 *
 * <p>Implementations must be thread-safe: one instance per band is shared by every request
 * matching that band.
 */
public interface ModelSelector extends Named {

    /**
     * Builds the failover chain from the band's candidates: the head is the routed-to candidate,
     * the rest is the attempt chain.
     */
    Ordering select(Candidates candidates);

    /**
     * The instance a band uses, resolved once when the plan is compiled. Stateless selectors
     * keep the default (themselves); a selector with mutable state returns a fresh instance per
     * band.
     */
    default ModelSelector forBand() {
        // Returning this shares one instance across every band using the strategy, so any mutable
        // state must come from an override.
        return this;
    }
}
