/*
 * Drives the ai-routing policy through GatewayStandIn.run with JSON scenarios and reads back one
 * JSON result per exchange. Each exchange's attributes carry the requested model and the consumed
 * budget ratio. The assertions read the model override, the pinned endpoint, the internal
 * candidate list and the additional metrics that the policy writes. The tests cover choosing a
 * band by the spent share, round-robin rotation across successive exchanges in one band, reading a
 * share that cost-ratelimit published earlier in the same flow, the fallbacks for an unknown
 * budget or an empty band, and build-time refusal of bad configurations with coded messages.
 */
package com.mineza.policy.ai_routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gateway.GatewayStandIn;

import org.junit.jupiter.api.Test;

/** Runs ai-routing through the gateway stand-in. */
class AiRoutingPolicyTest {

    /**
     * Two bands. "roomy" covers shares below 50 (a percent, as the band metric "[0.0%, 50.0%)"
     * shows) and lists two candidates, the first without a provider. "tight" has no bound, so it
     * takes every share from 50% up. The round-robin assertions depend on the order of these
     * candidates.
     */
    private static final String BANDS = """
        "bands": [
          {"name": "roomy", "below": 50, "candidates": [{"model": "big"}, {"provider": "openai", "model": "mid"}]},
          {"name": "tight", "candidates": [{"provider": "local", "model": "small"}]}
        ]""";

    /**
     * The configuration is pasted inside braces, so callers pass bare members such as BANDS rather
     * than a whole object. The exchanges are comma-joined and run in the given order, which the
     * rotation assertions rely on.
     */
    private static JsonNode route(String configuration, String... exchanges) throws Exception {
        return GatewayStandIn.run(
            """
            {"policies": [{"id": "ai-routing", "configuration": {%s}}], "exchanges": [%s]}
            """.formatted(configuration, String.join(",", exchanges))
        );
    }

    /** An exchange whose context holds the given attributes before the request phase. */
    private static String spent(String attributes) {
        return "{\"attributes\": {" + attributes + "}}";
    }

    /**
     * The ratio is a raw fraction, so 0.2 means 20% of the budget. The requested model "asked" is
     * what the requested-model metric echoes back.
     */
    private static String spent(double ratio) {
        return spent("\"llmproxy.model\": \"asked\", \"llmproxy.cost.consumed.ratio\": " + ratio);
    }

    @Test
    void routesToTheBandAboveTheSpentShareAndRoundRobinsItsCandidates() throws Exception {
        // There are three exchanges: 20% spent, 20% again with a leftover endpoint attribute and
        // no requested model, then exactly 50%.
        JsonNode out = route(
            BANDS,
            spent(0.2),
            spent("\"llmproxy.cost.consumed.ratio\": 0.2, \"gravitee.attribute.request.endpoint\": \"stale:\""),
            spent(0.5)
        );

        JsonNode first = out.get(0);
        assertEquals("big", first.at("/attributes/llmproxy.model.override").asText());
        // "big" has no provider, so no endpoint attribute is written for it.
        assertTrue(first.at("/attributes/gravitee.attribute.request.endpoint").isMissingNode());
        // Candidates appear as provider:model, or as the model alone when no provider is set, with
        // the elected one first.
        assertEquals("[\"big\",\"openai:mid\"]", first.at("/internalAttributes/llmproxy.route.candidates").toString());
        JsonNode metrics = first.at("/metrics/additionalMetrics");
        assertEquals("big", metrics.get("keyword_llm-proxy_routed-model").asText());
        // The band label is its 1-based position, its name and its half-open interval in percent.
        assertEquals("#1 roomy [0.0%, 50.0%)", metrics.get("keyword_llm-proxy_routed-band").asText());
        assertEquals("asked", metrics.get("keyword_llm-proxy_requested-model").asText());
        assertEquals("COST_CONSUMED_PERCENT", metrics.get("keyword_llm-proxy_routed-budget-measure").asText());

        // the next exchange in the band elects the next candidate, pinned to its provider
        assertEquals("mid", out.at("/1/attributes/llmproxy.model.override").asText());
        // The leftover "stale:" endpoint is overwritten with the elected candidate's provider
        // followed by a colon.
        assertEquals("openai:", out.at("/1/attributes/gravitee.attribute.request.endpoint").asText());
        // The rotation moves "mid" to the front and keeps "big" as the fallback behind it.
        assertEquals("[\"openai:mid\",\"big\"]", out.at("/1/internalAttributes/llmproxy.route.candidates").toString());

        // a share equal to a bound belongs to the band above it
        assertEquals("small", out.at("/2/attributes/llmproxy.model.override").asText());
        // 0.5 is 50%, and the roomy bound is exclusive, so the tight band answers.
        assertEquals("local:", out.at("/2/attributes/gravitee.attribute.request.endpoint").asText());
    }

    @Test
    void routesOnTheShareThatCostRateLimitPublishedEarlierInTheFlow() throws Exception {
        // cost-ratelimit runs first with a budget of 0.01 per hour. The first exchange's response
        // reports a cost of 0.006, so the second exchange sees 0.006 / 0.01 = 0.6 spent.
        JsonNode out = GatewayStandIn.run(
            """
            {"policies": [
               {"id": "cost-ratelimit", "configuration": {"rate": {"maxBudgetUsd": 0.01, "periodTime": 1, "periodTimeUnit": "HOURS"}}},
               {"id": "ai-routing", "configuration": {%s}}],
             "exchanges": [
               {"response": {"attributes": {"llmproxy.usage.sent.cost": 0.006}}},
               {}]}
            """.formatted(BANDS)
        );

        // Nothing has been spent before the first exchange, so the share is 0% and roomy elects
        // "big".
        assertEquals("big", out.at("/0/attributes/llmproxy.model.override").asText());
        // A tolerance is used because the quotient need not be exactly 0.6 in floating point. At
        // 60%, which is at or above 50, the tight band elects "small".
        assertEquals(0.6, out.at("/1/attributes/llmproxy.cost.consumed.ratio").asDouble(), 1e-9);
        assertEquals("small", out.at("/1/attributes/llmproxy.model.override").asText());
    }

    @Test
    void unknownBudgetAndEmptyBandsFollowTheirFallbacks() throws Exception {
        // The first band has a bound but no candidates. The terminal band has one candidate.
        String emptyBand = "\"bands\": [{\"below\": 50, \"candidates\": []}, {\"candidates\": [{\"model\": \"small\"}]}]";

        // With no ratio attribute at all and no onUnknownBudget set, the routing lands on the last
        // band's "small".
        assertEquals("small", route(BANDS, spent("")).at("/0/attributes/llmproxy.model.override").asText());
        // A ratio given as the string "NaN" counts as unknown. ROUTE_FIRST_BAND then picks roomy
        // and its "big".
        assertEquals(
            "big",
            route("\"onUnknownBudget\": \"ROUTE_FIRST_BAND\", " + BANDS, spent("\"llmproxy.cost.consumed.ratio\": \"NaN\""))
                .at("/0/attributes/llmproxy.model.override")
                .asText()
        );
        // A boolean ratio is also unknown. KEEP_REQUESTED_MODEL writes no override and reports the
        // budget measure as "unknown".
        JsonNode kept = route("\"onUnknownBudget\": \"KEEP_REQUESTED_MODEL\", " + BANDS, spent("\"llmproxy.cost.consumed.ratio\": true")).get(0);
        assertTrue(kept.at("/attributes/llmproxy.model.override").isMissingNode());
        assertEquals("unknown", kept.at("/metrics/additionalMetrics/keyword_llm-proxy_routed-budget-measure").asText());

        // By default, an empty band forwards the request with no override. Its label has no name
        // part.
        JsonNode untouched = route(emptyBand, spent(0.1)).get(0);
        assertTrue(untouched.get("forwarded").asBoolean());
        assertTrue(untouched.at("/attributes/llmproxy.model.override").isMissingNode());
        assertEquals("#1 [0.0%, 50.0%)", untouched.at("/metrics/additionalMetrics/keyword_llm-proxy_routed-band").asText());

        // With REJECT, the same empty band stops the exchange with 503 and the
        // AI_ROUTING_NO_CANDIDATE key.
        JsonNode rejected = route("\"onEmptyCandidates\": \"REJECT\", " + emptyBand, spent(0.1)).get(0);
        assertFalse(rejected.get("forwarded").asBoolean());
        assertEquals(503, rejected.at("/failure/status").asInt());
        assertEquals("AI_ROUTING_NO_CANDIDATE", rejected.at("/failure/key").asText());
    }

    private static String refusal(String configuration) {
        // No exchanges are passed, so this throws as the policy is built, and it returns the
        // refusal message.
        return assertThrows(IllegalArgumentException.class, () -> route(configuration)).getMessage();
    }

    @Test
    void misconfigurationsAreRefusedWhenThePolicyIsBuilt() {
        // Each message carries the code in brackets, the path of the bad member and an
        // explanation.
        assertTrue(
            refusal("\"bands\": [{\"selector\": \"FASTEST\", \"candidates\": [{\"model\": \"a\"}]}]").startsWith(
                "Policy ai-routing refused its configuration: [AI_ROUTING_UNKNOWN_SELECTOR] at bands[0].selector: 'FASTEST' is not a known selection strategy."
            )
        );
        assertTrue(refusal("\"budgetMeasure\": \"TOKENS\", " + BANDS).contains("[AI_ROUTING_UNKNOWN_BUDGET_MEASURE] at budgetMeasure: "));
        // A bound of 40 after a bound of 50 is refused at the second band.
        assertTrue(
            refusal("\"bands\": [{\"below\": 50, \"candidates\": []}, {\"below\": 40, \"candidates\": []}, {\"candidates\": []}]")
                .contains("[AI_ROUTING_BOUNDS_NOT_INCREASING] at bands[1].below: 'below' is 40.0% but the band before it already covers up to 50.0%.")
        );
        // An unbounded band that is not last would swallow every share, so the bands after it are
        // unreachable.
        assertTrue(refusal("\"bands\": [{\"candidates\": []}, {\"below\": 40, \"candidates\": []}]").contains("[AI_ROUTING_UNREACHABLE_BAND] at bands[0].below"));
        // A lone bounded band leaves shares at 90% and above with no band.
        assertTrue(refusal("\"bands\": [{\"below\": 90, \"candidates\": []}]").contains("[AI_ROUTING_MISSING_TERMINAL_BAND] at bands[0].below"));
        // "A" and "a " are refused as the same name, and the error points at the second one.
        assertTrue(
            refusal("\"bands\": [{\"name\": \"A\", \"below\": 10, \"candidates\": []}, {\"name\": \"a \", \"candidates\": []}]")
                .contains("[AI_ROUTING_DUPLICATE_BAND_NAME] at bands[1].name")
        );
        // The second occurrence of a candidate is the one reported.
        assertTrue(refusal("\"bands\": [{\"candidates\": [{\"model\": \"a\"}, {\"model\": \"a\"}]}]").contains("[AI_ROUTING_DUPLICATE_CANDIDATE] at bands[0].candidates[1]"));
        // A provider with a trailing blank is refused.
        assertTrue(refusal("\"bands\": [{\"candidates\": [{\"provider\": \"p \", \"model\": \"a\"}]}]").contains("[AI_ROUTING_INVALID_CANDIDATE] at bands[0].candidates[0].provider"));
        // A weight of 0 is refused.
        assertTrue(refusal("\"bands\": [{\"candidates\": [{\"model\": \"a\", \"weight\": 0}]}]").contains("[AI_ROUTING_INVALID_WEIGHTS] at bands[0].candidates[0].weight"));
    }
}
