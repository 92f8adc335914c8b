package com.mineza.policy.cost_ratelimit.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.mineza.policy.usageratelimit.core.MicroDollars;
import com.mineza.policy.usageratelimit.core.UsageRateLimitConfigurable;
import com.mineza.policy.usageratelimit.core.configuration.MissingUsagePolicy;
import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;
import com.mineza.policy.usageratelimit.core.configuration.Strategy;

import io.gravitee.policy.api.PolicyConfiguration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Configuration of the cost-denominated LLM quota. The strategy defaults to {@code ASYNC_MODE} and
 * {@code missingPricePolicy} to {@code FAIL_OPEN}; {@code missingPricePolicy}/{@code missingPriceCost} govern usage
 * with no known price.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class CostRateLimitPolicyConfiguration implements PolicyConfiguration, UsageRateLimitConfigurable {

    @Builder.Default
    private Strategy strategy = Strategy.ASYNC_MODE;
    private boolean addHeaders;
    /**
     * Deserialized as the cost subtype so the USD fields bind and the micro-dollar overrides apply
     * to rate.
     */
    @JsonDeserialize(as = CostRateLimitConfiguration.class)
    private RateLimitConfiguration rate;

    @Builder.Default
    private MissingUsagePolicy missingPricePolicy = MissingUsagePolicy.FAIL_OPEN;
    /**
     * Raw missing-price cost in micro-dollars, used only when missingPriceCostUsd is null.
     */
    private long missingPriceCost;

    // USD twin of the raw missingPriceCost: when set, it overrides the raw value at the getter below.
    private Double missingPriceCostUsd;

    /**
     * The missing-price cost in micro-dollars: the USD field when declared, otherwise the raw
     * {@code missingPriceCost}.
     */
    public long getMissingPriceCost() {
        return missingPriceCostUsd != null ? MicroDollars.fromUsd(missingPriceCostUsd) : missingPriceCost;
    }

    /**
     * Builder.Default covers only the builder, so a null set through the setter or JSON still
     * falls back to ASYNC_MODE here.
     */
    public Strategy getStrategy() {
        return strategy == null ? Strategy.ASYNC_MODE : strategy;
    }

    /**
     * Same null fallback as getStrategy(), here to FAIL_OPEN.
     */
    public MissingUsagePolicy getMissingPricePolicy() {
        return missingPricePolicy == null ? MissingUsagePolicy.FAIL_OPEN : missingPricePolicy;
    }
}
