/*
 * Runs token-ratelimit on two exchanges that each report 60 sent and 50 received tokens against a
 * 100-token-per-minute limit, checking that the first passes and the second is refused.
 */
package com.mineza.policy.token_ratelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gateway.GatewayStandIn;

import org.junit.jupiter.api.Test;

/** The core metering tokens, through the example token-ratelimit policy. */
class TokenRateLimitTest {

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
        // 60 + 50 = 110 tokens are counted after the first request; the remaining header shows 0
        // rather than a negative 100 - 110.
        assertEquals(110, out.at("/0/metrics/additionalMetrics/long_llm-proxy_current-quota").asLong());
        assertEquals("0", out.at("/0/response/headers/X-Token-Rate-Limit-Remaining/0").asText());
        // The spend of 110 already passed the limit of 100, so the second request is refused with
        // 429.
        assertEquals(429, out.at("/1/response/status").asInt());
        assertEquals("TOKEN_RATE_LIMIT_TOO_MANY_REQUESTS", out.at("/1/failure/key").asText());
        assertEquals("Rate limit exceeded! You reached the limit of 100 tokens per 1 minutes", out.at("/1/failure/message").asText());
    }
}
