package com.mineza.policy.usageratelimit.core;

import com.mineza.policy.usageratelimit.core.configuration.MissingUsagePolicy;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;

/**
 * SPI that distinguishes between token-mode and cost-mode usage extraction from the execution attributes.
 *
 * <p>Implementations:
 * <ul>
 *   <li>{@link TokenUsageExtractor} — reads {@code llmproxy.usage.sent.token} + {@code llmproxy.usage.received.token}.</li>
 *   <li>{@link CostUsageExtractor} — reads {@code llmproxy.usage.sent.cost} + {@code llmproxy.usage.received.cost} (USD, converted to micro-dollars).</li>
 * </ul>
 */
public interface UsageExtractor {

    /**
     * Reason codes carried by BillableZero and Unmeasured outcomes, visible to whatever consumes
     * them.
     */
    String CACHE_HIT_REASON = "SERVED_FROM_CACHE";
    String USAGE_UNAVAILABLE_REASON = "USAGE_UNAVAILABLE";
    String PRICE_UNAVAILABLE_REASON = "PRICE_UNAVAILABLE";

    /** Returns the namespace of this extractor (e.g. {@code token-rl}, {@code cost-rl}). */
    String keyNamespace();

    /** Returns true if usage data is present in the execution attributes. */
    boolean isUsageAvailable(HttpPlainExecutionContext ctx);

    /** Returns the usage amount (tokens or micro-dollars). Only called when {@link #isUsageAvailable} returned true. */
    long extractUsage(HttpPlainExecutionContext ctx);

    /**
     * Decides how an Unmeasured outcome is handled, as described on Unmeasured.
     */
    MissingUsagePolicy missingUsagePolicy();

    /** Returns the missing-usage fallback amount in units expected by the implementation. */
    default long missingUsageFallback() {
        return 0L;
    }

    /** Returns the reason for a missing usage. Implementations may refine it to differentiate price-missing vs other failures. */
    default String unmeasuredReason(HttpPlainExecutionContext ctx) {
        return USAGE_UNAVAILABLE_REASON;
    }

    /**
     * Resolves the outcome for the current exchange. Default implementation:
     * cache hit → BillableZero; usage present → Measured; else Unmeasured.
     */
    default UsageOutcome resolve(HttpPlainExecutionContext ctx) {
        // Checked first so a cached response is never charged, even when usage attributes are also
        // present.
        if (CacheHitDetector.isCacheHit(ctx)) {
            return UsageOutcome.billableZero(CACHE_HIT_REASON);
        }
        // Guards extractUsage, which reads absent attributes as zero. Without this check, missing
        // usage would be measured as 0 instead of going to the missing-usage policy.
        if (!isUsageAvailable(ctx)) {
            return UsageOutcome.unmeasured(unmeasuredReason(ctx));
        }
        return UsageOutcome.measured(extractUsage(ctx));
    }
}
