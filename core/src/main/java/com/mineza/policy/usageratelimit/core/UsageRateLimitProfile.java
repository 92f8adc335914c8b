package com.mineza.policy.usageratelimit.core;

import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;

/**
 * The APIM-facing identity of an enforcement point: the keys it reports under, the metrics and
 * headers it emits, and how its messages read.
 */
public record UsageRateLimitProfile(
    UsageRateLimitContext.UsageRateLimitKeys keys,
    UsageRateLimitContext.UsageRateLimitHeaderNames headerNames,
    String quotaMetricName,
    String maxMetricName,
    String windowMetricName,
    String heldMetricName,
    UsageRateLimitContext.OverflowMessageFormatter overflowMessageFormatter,
    String internalErrorBlockMessage,
    String notAppliedMessage,
    String serverErrorMessage,
    UsageRateLimitContext.MissingUsageMessageFormatter missingUsageWarnMessageFormatter,
    UsageRateLimitContext.ConsumptionAttributes consumptionAttributes
) {
    /**
     * The formatter is required; a profile without one fails here on overflow.
     */
    public String formatOverflowMessage(long limit, RateLimitConfiguration rate, long counter) {
        return overflowMessageFormatter.format(limit, rate, counter);
    }

    /**
     * A profile without a missing-usage formatter yields a null message.
     */
    public String missingUsageWarnMessage(String reason) {
        return missingUsageWarnMessageFormatter == null ? null : missingUsageWarnMessageFormatter.format(reason);
    }
}
