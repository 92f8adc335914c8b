/*
 * Defines two fixed enforcement profiles, one counting tokens and one counting cost, that the
 * engine reads for its error keys, header names, metric names and messages. Each is a static
 * constant, so one instance is shared by every engine built with it. The cost profile also uses a
 * shared set of attribute names under which the engine publishes consumption after each increment.
 */
package com.mineza.policy.usageratelimit.core;

/**
 * Holds constants only; the private constructor keeps it from being instantiated.
 */
public final class UsageRateLimitProfiles {

    private UsageRateLimitProfiles() {}

    /**
     * Attribute names under which the cost rule publishes its consumption after the increment.
     */
    public static final UsageRateLimitContext.ConsumptionAttributes COST_CONSUMPTION =
        new UsageRateLimitContext.ConsumptionAttributes(
            "llmproxy.cost.consumed",
            "llmproxy.cost.remaining",
            "llmproxy.cost.consumed.ratio"
        );

    /**
     * The fifth key is null, so the engine returns early from its missing-usage warning without
     * setting an error key. The window metric name and the consumption attributes are null as
     * well, so the engine skips the reset-time metric and publishes no consumption attributes. The
     * overflow message gives the limit and period but not the current counter.
     */
    public static final UsageRateLimitProfile TOKEN =
        new UsageRateLimitProfile(
            new UsageRateLimitContext.UsageRateLimitKeys(
                "TOKEN_RATE_LIMIT_TOO_MANY_REQUESTS",
                "TOKEN_RATE_LIMIT_SERVER_ERROR",
                "TOKEN_RATE_LIMIT_NOT_APPLIED",
                "TOKEN_RATE_LIMIT_BLOCK_ON_INTERNAL_ERROR",
                null
            ),
            new UsageRateLimitContext.UsageRateLimitHeaderNames(
                "X-Token-Rate-Limit-Limit",
                "X-Token-Rate-Limit-Remaining",
                "X-Token-Rate-Limit-Reset"
            ),
            "long_llm-proxy_current-quota",
            "long_llm-proxy_max-tokens",
            null,
            "long_llm-proxy_tokens-held-on-request",
            (limit, rateConfig, counter) ->
                String.format(
                    "Rate limit exceeded! You reached the limit of %d tokens per %d %s",
                    limit,
                    rateConfig.getPeriodTime(),
                    rateConfig.getPeriodTimeUnit().name().toLowerCase()
                ),
            "Token rate limit blocked the query due to internal error",
            "Request bypassed token rate limit policy due to internal error",
            "No rate-limit config has been installed.",
            null,
            null
        );

    /**
     * Every name is set, so cost runs report the reset-time metric, publish consumption attributes
     * and emit missing-usage warnings. The warning text depends on the reason: the
     * price-unavailable reason gets the pricing message, and any other reason, null included, gets
     * the missing token-usage message. The limit and counter in the overflow message are passed
     * through MicroDollars.format.
     */
    public static final UsageRateLimitProfile COST =
        new UsageRateLimitProfile(
            new UsageRateLimitContext.UsageRateLimitKeys(
                "COST_BUDGET_EXCEEDED",
                "COST_RATE_LIMIT_SERVER_ERROR",
                "COST_RATE_LIMIT_NOT_APPLIED",
                "COST_RATE_LIMIT_BLOCK_ON_INTERNAL_ERROR",
                "COST_PRICE_NOT_CONFIGURED"
            ),
            new UsageRateLimitContext.UsageRateLimitHeaderNames(
                "X-Cost-Rate-Limit-Limit",
                "X-Cost-Rate-Limit-Remaining",
                "X-Cost-Rate-Limit-Reset"
            ),
            "long_llm-proxy_current-cost-quota",
            "long_llm-proxy_max-cost-budget",
            "long_llm-proxy_cost-window-reset",
            "long_llm-proxy_cost-held-on-request",
            (limit, rateConfig, counter) ->
                String.format(
                    "Cost budget exceeded! Limit is %s per %d %s. Current spend: %s.",
                    MicroDollars.format(limit),
                    rateConfig.getPeriodTime(),
                    rateConfig.getPeriodTimeUnit().name().toLowerCase(),
                    MicroDollars.format(counter)
                ),
            "Cost rate limit blocked the query due to internal error",
            "Request bypassed cost rate limit policy due to internal error",
            "No rate-limit config has been installed.",
            reason ->
                UsageExtractor.PRICE_UNAVAILABLE_REASON.equals(reason)
                    ? "Request cost could not be determined because model pricing is not configured"
                    : "Request cost could not be determined because the response did not report token usage",
            COST_CONSUMPTION
        );
}
