/*
 * Drives the cost-ratelimit policy through GatewayStandIn.run: each test writes a flow of one or
 * more policy configurations plus a list of exchanges, runs them in order, and reads each
 * exchange's outcome by index from the returned JSON array (forwarded flag, response, attributes,
 * metrics, warnings, failure). Exchanges in one run share one counter, so what a request sees at
 * admission is the spend settled or held by the exchanges before it. Dollar amounts are counted in
 * millionths, so a 0.01 USD budget shows as a limit of 10000.
 */
package com.mineza.policy.cost_ratelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gateway.GatewayStandIn;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

/** Runs cost-ratelimit through the gateway stand-in, exchange after exchange. */
class CostRateLimitPolicyTest {

    /** A flow with one cost-ratelimit policy; each exchange is {request, attributes, response}. */
    private static JsonNode run(String configuration, String... exchanges) throws Exception {
        // Picks the "memory" rate-limit service; runWithCounter lets a test pick "none" or "down"
        // instead, to reach the counter-failure paths.
        return runWithCounter("memory", configuration, exchanges);
    }

    private static JsonNode runWithCounter(String counter, String configuration, String... exchanges) throws Exception {
        // The configuration is spliced in unquoted, so it must be a JSON object, and the exchanges
        // are joined with commas into the array; with no exchanges the array is empty, as the
        // build-time refusal test uses.
        return GatewayStandIn.run(
            """
            {"rateLimitService": "%s", "policies": [{"id": "cost-ratelimit", "configuration": %s}], "exchanges": [%s]}
            """.formatted(counter, configuration, String.join(",", exchanges))
        );
    }

    /** An exchange whose backend response reports the given usage attributes. */
    private static String costing(String responseAttributes) {
        // Each costing exchange is a successful POST /chat whose response carries only the usage
        // attributes passed in, which is what the policy settles the request's cost from.
        return """
            {"request": {"method": "POST", "path": "/chat"}, "response": {"status": 200, "body": "{}", "attributes": {%s}}}
            """.formatted(responseAttributes);
    }

    /**
     * 0.003 sent plus 0.001 received is 0.004 USD, so each of these exchanges settles 4000.
     */
    private static final String SPENT_4000 = costing("\"llmproxy.usage.sent.cost\": 0.003, \"llmproxy.usage.received.cost\": 0.001");

    @Test
    void admitsUnderBudgetSettlesTheRealCostAndPublishesIt() throws Exception {
        JsonNode out = run(
            """
            {"addHeaders": true, "rate": {"maxBudgetUsd": 0.01, "periodTime": 1, "periodTimeUnit": "HOURS"}}""",
            SPENT_4000,
            SPENT_4000
        );

        JsonNode first = out.get(0);
        assertTrue(first.get("forwarded").asBoolean());
        assertEquals("10000", first.at("/response/headers/X-Cost-Rate-Limit-Limit/0").asText());
        // Budget 0.01 USD is 10000; the first request settles 4000, so its headers show 10000 -
        // 4000 = 6000 remaining and the quota metric 4000.
        assertEquals("6000", first.at("/response/headers/X-Cost-Rate-Limit-Remaining/0").asText());
        assertEquals(4000, first.at("/metrics/additionalMetrics/long_llm-proxy_current-cost-quota").asLong());
        // the second request is admitted on the spend settled by the first one
        JsonNode second = out.get(1).get("attributes");
        assertEquals(4000, second.get("llmproxy.cost.consumed").asLong());
        assertEquals(6000, second.get("llmproxy.cost.remaining").asLong());
        // At admission the second request sees 4000 consumed of 10000, so the ratio is 4000 /
        // 10000 = 0.4.
        assertEquals(0.4, second.get("llmproxy.cost.consumed.ratio").asDouble(), 1e-9);
    }

    @Test
    void refusesTheNextRequestOnceTheSpendPassedTheBudget() throws Exception {
        // Budget 0.004 USD is 4000: after the first request the spend is exactly 4000 and the
        // second is still admitted at that equal spend, so only a spend above the budget refuses;
        // once the second settles, the spend is 8000 and the third is refused.
        JsonNode out = run(
            """
            {"rate": {"maxBudgetUsd": 0.004, "periodTime": 1, "periodTimeUnit": "HOURS"}}""",
            SPENT_4000,
            SPENT_4000,
            SPENT_4000
        );

        assertTrue(out.get(1).get("forwarded").asBoolean());
        JsonNode refused = out.get(2);
        assertFalse(refused.get("forwarded").asBoolean());
        assertEquals(429, refused.at("/response/status").asInt());
        assertEquals("COST_BUDGET_EXCEEDED", refused.at("/failure/key").asText());
        // The message shows the configured budget and the 8000 spend converted back to dollars,
        // $0.008.
        assertEquals("Cost budget exceeded! Limit is $0.004 per 1 hours. Current spend: $0.008.", refused.at("/failure/message").asText());
    }

    @Test
    void fixedReservationIsHeldAtAdmissionAndSettledToTheRealCost() throws Exception {
        // FIXED holds reservationAmountUsd 0.002 = 2000 at admission; the first request then
        // settles to its real 0.0005 = 500.
        JsonNode out = run(
            """
            {"rate": {"maxBudgetUsd": 0.01, "periodTime": 1, "periodTimeUnit": "HOURS",
                      "reservationStrategy": "FIXED", "reservationAmountUsd": 0.002}}""",
            costing("\"llmproxy.usage.sent.cost\": 0.0005"),
            SPENT_4000
        );

        // The first request's own 2000 hold is already counted in what it sees at admission, the
        // counter being empty before it.
        assertEquals(2000, out.at("/0/attributes/llmproxy.cost.consumed").asLong());
        assertEquals(0, out.at("/0/metrics/additionalMetrics/long_llm-proxy_cost-held-on-request").asLong());
        // 500 settled by the first request, plus the 2000 the second one holds
        assertEquals(2500, out.at("/1/attributes/llmproxy.cost.consumed").asLong());
        assertEquals(500, out.at("/1/metrics/additionalMetrics/long_llm-proxy_cost-held-on-request").asLong());
    }

    @Test
    void holdOfARequestRefusedFurtherOnIsSettled() throws Exception {
        // a wide budget holding 0.003 on each request, then a tight one on the same counter that refuses it
        JsonNode out = GatewayStandIn.run(
            """
            {"policies": [
              {"id": "cost-ratelimit", "configuration": {"rate": {"maxBudgetUsd": 0.01, "periodTime": 1, "periodTimeUnit": "HOURS",
                                                                  "reservationStrategy": "FIXED", "reservationAmountUsd": 0.003}}},
              {"id": "cost-ratelimit", "configuration": {"rate": {"maxBudgetUsd": 0.002, "periodTime": 1, "periodTimeUnit": "HOURS"}}}],
             "exchanges": [%s, %s]}""".formatted(SPENT_4000, SPENT_4000)
        );

        // The first policy has just held 3000 and the second policy's budget is 0.002 = 2000, so
        // the first exchange is refused with 429.
        assertEquals(429, out.at("/0/response/status").asInt());
        // the first hold was handed back when the refused request settled with no usage
        assertEquals(3000, out.at("/1/attributes/llmproxy.cost.consumed").asLong());
    }

    @Test
    void adaptiveReservationLearnsFromTheCostsSettled() throws Exception {
        // ADAPTIVE starts from the 0.001 = 1000 seed and afterwards holds what earlier requests
        // actually cost.
        JsonNode out = run(
            """
            {"rate": {"maxBudgetUsd": 1, "periodTime": 1, "periodTimeUnit": "HOURS",
                      "reservationStrategy": "ADAPTIVE", "reservationAmountUsd": 0.001}}""",
            SPENT_4000,
            SPENT_4000
        );

        // the seed is held first, then the 4000 learnt from the first request
        assertEquals(1000, out.at("/0/attributes/llmproxy.cost.consumed").asLong());
        // 4000 settled by the first request plus the 4000 held for the second gives 8000.
        assertEquals(8000, out.at("/1/attributes/llmproxy.cost.consumed").asLong());
    }

    @Test
    void cacheHitIsNotCharged() throws Exception {
        JsonNode out = run(
            """
            {"rate": {"maxBudgetUsd": 0.01, "periodTime": 1, "periodTimeUnit": "HOURS"}}""",
            costing("\"llmproxy.usage.sent.cost\": 0.003, \"llmproxy.cache.hit\": true"),
            SPENT_4000
        );

        // The first response reports 0.003 sent but also llmproxy.cache.hit, and the second
        // request sees nothing consumed, so a cache hit settles at zero.
        assertEquals(0, out.at("/1/attributes/llmproxy.cost.consumed").asLong());
    }

    @Test
    void missingUsageIsFreeWhenFailingOpenAndChargedWhenFailingClosed() throws Exception {
        String rate = "\"rate\": {\"maxBudgetUsd\": 0.01, \"periodTime\": 1, \"periodTimeUnit\": \"HOURS\"}";
        // Fail-open is the default here, and the first exchange reports no usage attributes at
        // all.
        JsonNode open = run("{" + rate + "}", costing(""), SPENT_4000);
        // FAIL_CLOSED charges missingPriceCostUsd 0.003 = 3000 when the response flags the price
        // as unavailable.
        JsonNode closed = run(
            "{\"missingPricePolicy\": \"FAIL_CLOSED\", \"missingPriceCostUsd\": 0.003, " + rate + "}",
            costing("\"llmproxy.usage.price.unavailable\": true"),
            SPENT_4000
        );

        assertEquals("COST_PRICE_NOT_CONFIGURED", open.at("/0/warnings/0/key").asText());
        assertEquals(
            "Request cost could not be determined because the response did not report token usage",
            open.at("/0/warnings/0/message").asText()
        );
        // Failing open leaves a warning but no errorKey metric, and the missing cost is charged as
        // nothing.
        assertTrue(open.at("/0/metrics/errorKey").isNull());
        assertEquals(0, open.at("/1/attributes/llmproxy.cost.consumed").asLong());

        assertEquals(
            "Request cost could not be determined because model pricing is not configured",
            closed.at("/0/warnings/0/message").asText()
        );
        // Failing closed also sets the errorKey metric, and the 3000 charge is what the next
        // request sees.
        assertEquals("COST_PRICE_NOT_CONFIGURED", closed.at("/0/metrics/errorKey").asText());
        assertEquals(3000, closed.at("/1/attributes/llmproxy.cost.consumed").asLong());
    }

    @Test
    void dynamicBudgetIsEvaluatedOnTheRequest() throws Exception {
        JsonNode out = run(
            """
            {"addHeaders": true, "rate": {"dynamicMaxBudgetUsd": "{#request.headers['X-Budget'][0]}", "periodTime": 1, "periodTimeUnit": "HOURS"}}""",
            """
            {"request": {"headers": {"X-Budget": "0.02"}}, "response": {"attributes": {"llmproxy.usage.sent.cost": 0.001}}}"""
        );

        // The budget expression reads the X-Budget header, 0.02 USD = 20000; the 0.001 = 1000
        // spend leaves 19000.
        assertEquals("20000", out.at("/0/response/headers/X-Cost-Rate-Limit-Limit/0").asText());
        assertEquals("19000", out.at("/0/response/headers/X-Cost-Rate-Limit-Remaining/0").asText());
    }

    @Test
    void calendarWindowResetsAtTheNextMidnightOfItsTimezone() throws Exception {
        JsonNode out = run(
            """
            {"rate": {"maxBudgetUsd": 0.01, "periodTime": 1, "periodTimeUnit": "DAYS", "resetStrategy": "CALENDAR", "timezone": "Asia/Tokyo"}}""",
            SPENT_4000
        );

        ZoneId tokyo = ZoneId.of("Asia/Tokyo");
        long midnight = LocalDate.now(tokyo).plusDays(1).atStartOfDay(tokyo).toInstant().toEpochMilli();
        // A one-day CALENDAR window in Asia/Tokyo resets at the start of the next Tokyo day,
        // reported in epoch milliseconds; the expected value is computed the same way from the
        // current Tokyo date.
        assertEquals(midnight, out.at("/0/metrics/additionalMetrics/long_llm-proxy_cost-window-reset").asLong());
    }

    @Test
    void invalidRateIsRefusedWhenThePolicyIsBuilt() {
        IllegalArgumentException refused = assertThrows(
            IllegalArgumentException.class,
            () -> run("""
                {"rate": {"maxBudgetUsd": 0.01, "periodTime": 2, "periodTimeUnit": "DAYS", "resetStrategy": "CALENDAR"}}""")
        );

        // CALENDAR takes only 1 hour, 1 day, 7 days or 30 days, so 2 days makes building the
        // policy throw before any exchange runs, with the policy id prefixed to the message.
        assertEquals(
            "Policy cost-ratelimit refused its configuration: Reset strategy CALENDAR supports only a period of 1 hour, 1 day, 7 days or 30 days, but was 2 days. Use ROLLING for any other period.",
            refused.getMessage()
        );
    }

    @Test
    void counterFailuresFollowTheStrategy() throws Exception {
        String rate = "\"rate\": {\"maxBudgetUsd\": 0.01, \"periodTime\": 1, \"periodTimeUnit\": \"HOURS\"}";

        JsonNode noService = runWithCounter("none", "{" + rate + "}", SPENT_4000);
        // With the "none" service and no strategy set, the request ends in 500 and the metrics
        // carry the service's error message.
        assertEquals(500, noService.at("/0/response/status").asInt());
        assertEquals("No rate-limit config has been installed.", noService.at("/0/metrics/errorMessage").asText());

        JsonNode blocked = runWithCounter("down", "{\"strategy\": \"BLOCK_ON_INTERNAL_ERROR\", " + rate + "}", SPENT_4000);
        // With the "down" service, BLOCK_ON_INTERNAL_ERROR refuses with 429 under its own failure
        // key.
        assertEquals(429, blocked.at("/0/response/status").asInt());
        assertEquals("COST_RATE_LIMIT_BLOCK_ON_INTERNAL_ERROR", blocked.at("/0/failure/key").asText());

        // Both of these strategies forward the request despite the failing counter and leave a
        // COST_RATE_LIMIT_NOT_APPLIED warning.
        for (String strategy : new String[] { "FALLBACK_PASS_THROUGH", "ASYNC_MODE" }) {
            JsonNode passed = runWithCounter("down", "{\"strategy\": \"" + strategy + "\", " + rate + "}", SPENT_4000);
            assertTrue(passed.at("/0/forwarded").asBoolean());
            assertEquals("COST_RATE_LIMIT_NOT_APPLIED", passed.at("/0/warnings/0/key").asText());
        }
    }
}
