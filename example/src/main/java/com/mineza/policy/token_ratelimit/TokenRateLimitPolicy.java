package com.mineza.policy.token_ratelimit;

import com.mineza.policy.usageratelimit.core.TokenUsageExtractor;
import com.mineza.policy.usageratelimit.core.UsageRateLimitEngine;
import com.mineza.policy.usageratelimit.core.UsageRateLimitProfiles;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.reactivex.rxjava3.core.Completable;

/**
 * The example of calling the core ({@code token-ratelimit}): tokens metered by the shared
 * {@link UsageRateLimitEngine} with the {@link UsageRateLimitProfiles#TOKEN} profile; this class delegates to
 * the engine, passing itself along.
 */
public class TokenRateLimitPolicy implements HttpPolicy {

    private final UsageRateLimitEngine engine;

    public TokenRateLimitPolicy(TokenConfiguration configuration) {
        engine = new UsageRateLimitEngine(TokenUsageExtractor.INSTANCE, configuration, UsageRateLimitProfiles.TOKEN);
    }

    @Override
    public String id() {
        return "token-ratelimit";
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        return engine.onRequest(ctx, this);
    }
}
