package com.mineza.policy.cost_ratelimit;

/**
 * Rate-limit headers set by the cost-ratelimit policy.
 */
public class CostRateLimitHeaders {

    /** Budget ceiling the spend is measured against. */
    public static final String X_COST_RATE_LIMIT_LIMIT = "X-Cost-Rate-Limit-Limit";

    /** Remaining spend budget. */
    public static final String X_COST_RATE_LIMIT_REMAINING = "X-Cost-Rate-Limit-Remaining";

    /** Reset of the spend window. */
    public static final String X_COST_RATE_LIMIT_RESET = "X-Cost-Rate-Limit-Reset";
}
