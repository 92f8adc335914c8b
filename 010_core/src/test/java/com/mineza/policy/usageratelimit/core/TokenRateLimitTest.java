package com.mineza.policy.usageratelimit.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gateway.GatewayStandIn;
import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;
import com.mineza.policy.usageratelimit.core.configuration.Strategy;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.policy.api.PolicyConfiguration;
import io.reactivex.rxjava3.core.Completable;

import lombok.Getter;
import lombok.Setter;

import org.junit.jupiter.api.Test;

/** The core metering tokens, through a caller built as the core's javadoc describes. */
class TokenRateLimitTest {

    @Getter
    @Setter
    public static class TokenConfiguration implements PolicyConfiguration, UsageRateLimitConfigurable {

        private Strategy strategy;
        private boolean addHeaders;
        private RateLimitConfiguration rate;
    }

    /** Registered as token-ratelimit by the test plugin.properties. */
    public static class TokenRateLimitPolicy implements HttpPolicy {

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

    @Test
    void countsTokensAndOverflowsWithTheTokenKey() throws Exception {
        String spent = """
            {"response": {"attributes": {"llmproxy.usage.sent.token": 60, "llmproxy.usage.received.token": 50}}}""";
        JsonNode out = GatewayStandIn.run(
            """
            {"policies": [{"id": "token-ratelimit", "configuration":
                {"strategy": "BLOCK_ON_INTERNAL_ERROR", "addHeaders": true, "rate": {"limit": 100, "periodTime": 1, "periodTimeUnit": "MINUTES"}}}],
             "exchanges": [%s, %s]}""".formatted(spent, spent)
        );

        assertTrue(out.at("/0/forwarded").asBoolean());
        assertEquals(110, out.at("/0/metrics/additionalMetrics/long_llm-proxy_current-quota").asLong());
        assertEquals("0", out.at("/0/response/headers/X-Token-Rate-Limit-Remaining/0").asText());
        assertEquals(429, out.at("/1/response/status").asInt());
        assertEquals("TOKEN_RATE_LIMIT_TOO_MANY_REQUESTS", out.at("/1/failure/key").asText());
        assertEquals("Rate limit exceeded! You reached the limit of 100 tokens per 1 minutes", out.at("/1/failure/message").asText());
    }
}
