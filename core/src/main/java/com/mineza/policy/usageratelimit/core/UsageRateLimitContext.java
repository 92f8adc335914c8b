package com.mineza.policy.usageratelimit.core;

import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;

/**
 * Holder for the records and formatter types below. It cannot be instantiated.
 */
public final class UsageRateLimitContext {

    private UsageRateLimitContext() {}

    public record UsageRateLimitKeys(
        String overflow,
        String serverError,
        String notApplied,
        String blockOnInternalError,
        String missingUsageWarn
    ) {}

    public record UsageRateLimitHeaderNames(String limit, String remaining, String reset) {}

    public record ConsumptionAttributes(String consumed, String remaining, String consumedRatio) {}

    @FunctionalInterface
    public interface OverflowMessageFormatter {
        /**
         * Receives the limit, the configured rate and the counter, and returns the message text.
         */
        String format(long limit, RateLimitConfiguration rate, long counter);
    }

    @FunctionalInterface
    public interface MissingUsageMessageFormatter {
        String format(String reason);
    }
}
