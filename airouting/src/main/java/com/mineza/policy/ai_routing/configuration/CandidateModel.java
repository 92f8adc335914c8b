/*
 * Describes a model entry with an optional provider and weight. ref gives "provider:model" only
 * for a non-blank provider and the bare model otherwise, and effectiveWeight turns a null weight
 * or a weight below 1, such as -3, into 1.
 */
package com.mineza.policy.ai_routing.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One model in a band, optionally pinned to a provider.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CandidateModel {

    private String provider;
    private String model;
    private Integer weight;

    public String ref() {
        return isPinned() ? provider + ":" + model : model;
    }

    public boolean isPinned() {
        return provider != null && !provider.isBlank();
    }

    public int effectiveWeight() {
        return weight == null || weight < 1 ? 1 : weight;
    }
}
