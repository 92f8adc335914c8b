package com.mineza.policy.ai_routing.selector;

import com.mineza.policy.ai_routing.configuration.CandidateModel;

/**
 * A resolved candidate: one model, optionally pinned to a provider. {@code provider} is
 * {@code null} when the candidate is unpinned; {@code ref} is the configured candidate's
 * reference, used in metrics and the attempt chain; {@code weight} is its effective weight.
 */
public record Candidate(String provider, String model, String ref, int weight) {
    /**
     * Resolves the configured candidate: provider kept only when pinned, ref and effective
     * weight taken from the configuration.
     */
    public static Candidate from(CandidateModel configured) {
        // The provider is dropped when the configuration is not pinned, so isPinned follows the
        // configured pin, not whether a provider string was set.
        String provider = configured.isPinned() ? configured.getProvider() : null;
        return new Candidate(provider, configured.getModel(), configured.ref(), configured.effectiveWeight());
    }

    /** True when the candidate carries a provider. */
    public boolean isPinned() {
        // A pinned candidate's provider becomes the endpoint attribute, written as provider + ":".
        return provider != null;
    }
}
