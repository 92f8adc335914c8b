package com.mineza.policy.usageratelimit.core;

import com.mineza.policy.usageratelimit.core.configuration.MissingUsagePolicy;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;

/**
 * Cost usage extractor with micro-dollar integer accounting.
 */
public final class CostUsageExtractor implements UsageExtractor {

    public static final String ATTR_COST_SENT = "llmproxy.usage.sent.cost";
    public static final String ATTR_COST_RECEIVED = "llmproxy.usage.received.cost";
    public static final String ATTR_PRICE_UNAVAILABLE = "llmproxy.usage.price.unavailable";

    private final MissingUsagePolicy missingUsagePolicy;
    private final long missingPriceCost;

    public CostUsageExtractor(MissingUsagePolicy missingUsagePolicy, long missingPriceCost) {
        // A null policy falls back to FAIL_OPEN, and a negative fallback cost is clamped to 0.
        this.missingUsagePolicy = missingUsagePolicy == null ? MissingUsagePolicy.FAIL_OPEN : missingUsagePolicy;
        this.missingPriceCost = Math.max(0L, missingPriceCost);
    }

    @Override
    public String keyNamespace() {
        return "cost-rl";
    }

    @Override
    public boolean isUsageAvailable(HttpPlainExecutionContext ctx) {
        // Either side alone counts as available. The absent side is then read as zero.
        return ctx.getAttribute(ATTR_COST_SENT) != null
            || ctx.getAttribute(ATTR_COST_RECEIVED) != null;
    }

    @Override
    public long extractUsage(HttpPlainExecutionContext ctx) {
        // Both attributes must be Numbers, or reading them throws ClassCastException.
        Number sent = ctx.getAttribute(ATTR_COST_SENT);
        Number received = ctx.getAttribute(ATTR_COST_RECEIVED);
        // Sides are summed in USD before conversion, so rounding happens once on the total. For
        // example, 0.0012 + 0.0034 = 0.0046 USD, which becomes 4600 micro-dollars.
        double usd = (sent == null ? 0D : sent.doubleValue())
            + (received == null ? 0D : received.doubleValue());
        return MicroDollars.fromUsd(usd);
    }

    @Override
    public MissingUsagePolicy missingUsagePolicy() {
        return missingUsagePolicy;
    }

    @Override
    public long missingUsageFallback() {
        return missingPriceCost;
    }

    @Override
    public String unmeasuredReason(HttpPlainExecutionContext ctx) {
        // Distinguish a missing catalog price from a merely missing usage extraction.
        return isPriceUnavailable(ctx) ? PRICE_UNAVAILABLE_REASON : USAGE_UNAVAILABLE_REASON;
    }

    /**
     * Uses the same parsing rule as the cache-hit attribute: a Boolean as is, otherwise only
     * "true" in any case.
     */
    private static boolean isPriceUnavailable(HttpPlainExecutionContext ctx) {
        Object value = ctx.getAttribute(ATTR_PRICE_UNAVAILABLE);
        if (value == null) {
            return false;
        }
        return value instanceof Boolean b ? b : Boolean.parseBoolean(value.toString());
    }
}
