package com.mineza.policy.usageratelimit.core;

import com.mineza.policy.usageratelimit.core.configuration.MissingUsagePolicy;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;

/**
 * Stateless singleton that measures tokens, with no fallback amount beyond the default 0.
 */
public final class TokenUsageExtractor implements UsageExtractor {

    public static final TokenUsageExtractor INSTANCE = new TokenUsageExtractor();

    public static final String ATTR_TOKENS_SENT = "llmproxy.usage.sent.token";
    public static final String ATTR_TOKENS_RECEIVED = "llmproxy.usage.received.token";

    private TokenUsageExtractor() {}

    @Override
    public String keyNamespace() {
        return "token-rl";
    }

    @Override
    public boolean isUsageAvailable(HttpPlainExecutionContext ctx) {
        return ctx.getAttribute(ATTR_TOKENS_SENT) != null
            || ctx.getAttribute(ATTR_TOKENS_RECEIVED) != null;
    }

    @Override
    public long extractUsage(HttpPlainExecutionContext ctx) {
        // Both attributes must be Long. Integer values would throw ClassCastException. A negative
        // total is later clamped to 0 by Measured.
        Long sent = ctx.getAttribute(ATTR_TOKENS_SENT);
        Long received = ctx.getAttribute(ATTR_TOKENS_RECEIVED);
        return (sent == null ? 0L : sent) + (received == null ? 0L : received);
    }

    @Override
    public MissingUsagePolicy missingUsagePolicy() {
        // Always FAIL_OPEN. This mode has no configurable missing-usage policy.
        return MissingUsagePolicy.FAIL_OPEN;
    }
}
