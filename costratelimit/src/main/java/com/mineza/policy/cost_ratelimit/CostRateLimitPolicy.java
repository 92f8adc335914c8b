package com.mineza.policy.cost_ratelimit;

import com.mineza.policy.cost_ratelimit.configuration.CostRateLimitPolicyConfiguration;
import com.mineza.policy.usageratelimit.core.CostUsageExtractor;
import com.mineza.policy.usageratelimit.core.UsageRateLimitEngine;
import com.mineza.policy.usageratelimit.core.UsageRateLimitProfiles;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.repository.ratelimit.api.RateLimitService;
import io.reactivex.rxjava3.core.Completable;

import org.slf4j.Logger;

/**
 * LLM usage-cost quota policy ({@code cost-ratelimit}). Usage is priced by
 * {@link com.mineza.policy.usageratelimit.core.CostUsageExtractor} and metered by the shared
 * {@link com.mineza.policy.usageratelimit.core.UsageRateLimitEngine} using the
 * {@link com.mineza.policy.usageratelimit.core.UsageRateLimitProfiles#COST} profile; this class delegates to
 * the engine, passing itself along.
 */
public class CostRateLimitPolicy implements HttpPolicy {

    private static final Logger log = NodeLoggerFactory.getLogger(CostRateLimitPolicy.class);

    /** Attribute holding the cost of the sent usage. */
    public static final String ATTR_COST_SENT = "llmproxy.usage.sent.cost";

    /** Attribute holding the cost of the received usage. */
    public static final String ATTR_COST_RECEIVED = "llmproxy.usage.received.cost";

    public static final String COST_BUDGET_EXCEEDED = "COST_BUDGET_EXCEEDED";
    public static final String COST_RATE_LIMIT_SERVER_ERROR = "COST_RATE_LIMIT_SERVER_ERROR";

    public static final String COST_RATE_LIMIT_NOT_APPLIED = "COST_RATE_LIMIT_NOT_APPLIED";

    public static final String COST_RATE_LIMIT_BLOCK_ON_INTERNAL_ERROR = "COST_RATE_LIMIT_BLOCK_ON_INTERNAL_ERROR";
    public static final String COST_PRICE_NOT_CONFIGURED = "COST_PRICE_NOT_CONFIGURED";

    public static final String ADDITIONAL_METRIC_QUOTA = "long_llm-proxy_current-cost-quota";
    public static final String ADDITIONAL_METRIC_MAX_BUDGET = "long_llm-proxy_max-cost-budget";
    public static final String ADDITIONAL_METRIC_WINDOW_RESET = "long_llm-proxy_cost-window-reset";
    public static final String ADDITIONAL_METRIC_HELD = "long_llm-proxy_cost-held-on-request";

    private final UsageRateLimitEngine engine;

    public CostRateLimitPolicy(final CostRateLimitPolicyConfiguration configuration) {
        // Shared usage engine in cost mode, pricing usage with the configured missing-price handling.
        this.engine =
            new UsageRateLimitEngine(
                new CostUsageExtractor(configuration.getMissingPricePolicy(), configuration.getMissingPriceCost()),
                configuration,
                UsageRateLimitProfiles.COST
            );
    }

    @Override
    public String id() {
        return "cost-ratelimit";
    }

    @Override
    public Completable onRequest(final HttpPlainExecutionContext ctx) {
        return engine.onRequest(ctx, this);
    }

    Completable commitCost(final HttpPlainExecutionContext ctx, final RateLimitService rls) {
        return engine.commitUsage(ctx, rls);
    }
}
