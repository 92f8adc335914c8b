/*
 * Tests how the PEP derives an agent identity from token claims, builds the context it sends to
 * the PDP and labels evaluation failures. The claim tests run each claim set as one exchange
 * through GatewayStandIn.run against a PDP that permits everything, so only the attributes the
 * policy sets are compared. The context, conversation-id and failure tests call static helpers
 * directly.
 */
package com.mineza.policy.authzpep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gateway.GatewayStandIn;

import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The agent-identity rules, the merged context and the failure labels the PEP rests on. */
class AgentIdentityRulesTest {

    /** The attributes the PEP set for each claim set, the PDP permitting everything. */
    private static JsonNode resolve(String... claims) throws Exception {
        // Joins the claim fragments into exchange objects separated by commas, one per claim set,
        // so four claim sets give four results read at indices 0 to 3.
        StringBuilder exchanges = new StringBuilder();
        for (String claim : claims) {
            exchanges.append(exchanges.isEmpty() ? "" : ",").append("{\"attributes\": {").append(claim).append("}}");
        }
        // The policy runs with an empty configuration, so resolveAgentIdentity keeps its default
        // of true and the claims are read.
        return GatewayStandIn.run(
            """
            {"pdp": {"rules": [{"effect": "permit"}]}, "policies": [{"id": "gapl-authz", "configuration": {}}], "exchanges": [%s]}
            """.formatted(exchanges)
        );
    }

    @Test
    void claimsResolveTheAgentByGisThenAzpThenActSubWithItsChain() throws Exception {
        JsonNode out = resolve(
            "\"jwt.claims\": {\"azp\": \"app-azp\", \"act\": {\"sub\": \"a1\", \"act\": {\"sub\": \"a2\", \"actor_act\": {\"sub\": \"a3\"}}}}",
            "\"oauth.payload\": \"{\\\"act\\\": {\\\"sub\\\": \\\"only-sub\\\", \\\"sub_profile\\\": \\\"Planner\\\"}}\"",
            "\"jwt.claims\": {\"sub\": \"user\", \"azp\": \"web-app\"}",
            "\"jwt.claims\": {\"client_profile\": \"ai_agent\", \"azp\": \"bot\", \"act\": {\"sub\": 42}}"
        );

        // The first claims hold azp and a nested act chain; azp wins for the client id, while the
        // chain walks act and then actor_act down to a3.
        assertEquals("app-azp", out.at("/0/attributes/gravitee.attribute.agent.client_id").asText());
        // The origin is a2, compared as its entity id from entityIdFor rather than as the raw sub.
        assertEquals(AgentIdentityResolver.entityIdFor("a2"), out.at("/0/attributes/gravitee.attribute.agent.origin").asText());
        List<String> chain = List.of("a1", "a2", "a3").stream().map(AgentIdentityResolver::entityIdFor).toList();
        // The chain is compared as a JSON array string of entity ids, ordered from the outermost
        // actor a1 to the innermost a3.
        assertEquals("[\"" + String.join("\",\"", chain) + "\"]", out.at("/0/attributes/gravitee.attribute.agent.chain").toString());
        // These claims arrive in oauth.payload as a JSON string, and with no azp the client id
        // comes from act.sub.
        assertEquals("only-sub", out.at("/1/attributes/gravitee.attribute.agent.client_id").asText());
        // The sub_profile value Planner is recorded lowercased.
        assertEquals("planner", out.at("/1/attributes/gravitee.attribute.agent.profile").asText());
        // a plain user token names no agent
        assertTrue(out.at("/2/attributes/gravitee.attribute.agent").isMissingNode());
        // an agent profile with a numeric act.sub still resolves through azp
        assertEquals("bot", out.at("/3/attributes/gravitee.attribute.agent.client_id").asText());
        // The profile attribute is present but JSON null: isNull is false for a missing node, so
        // an absent attribute would fail this check.
        assertTrue(out.at("/3/attributes/gravitee.attribute.agent.profile").isNull());
    }

    @Test
    void gatewayScopeAndCallerOverrideContextExpressions() {
        // The client map tries to set caller, apiId and requestId; caller and apiId are replaced
        // by the gateway's values, but requestId keeps the client's value over r-1.
        Map<String, Object> merged = GaplAuthzPolicy.mergeContext(
            "r-1",
            Map.of("caller", "spoofed", "apiId", "client-api", "requestId", "client-id"),
            "env",
            "",
            "api-1",
            null,
            null,
            true
        );

        assertEquals("pep", merged.get("caller"));
        assertEquals("api-1", merged.get("apiId"));
        assertEquals("env", merged.get("environmentId"));
        assertNull(merged.get("organizationId"));
        assertEquals("client-id", merged.get("requestId"));
        // The merged context also records the no-snapshot handling, here permit.
        assertEquals("permit", merged.get("noSnapshotPolicy"));
        // A 201-character conversation id is refused as null rather than truncated.
        assertNull(GaplAuthzPolicy.usableConversationId("x".repeat(201)));
    }

    @Test
    void failuresAreLabelledByTheirBusOutcome() {
        // A timeout is labelled timeout, a recipient failure with code 400 bad_request, one with
        // code 418 pdp_failure, and an exception from outside the bus internal_error.
        assertEquals("timeout", EvalSpan.failureKind(new ReplyException(ReplyFailure.TIMEOUT, "t")));
        assertEquals("bad_request", EvalSpan.failureKind(new ReplyException(ReplyFailure.RECIPIENT_FAILURE, 400, "b")));
        assertEquals("pdp_failure", EvalSpan.failureKind(new ReplyException(ReplyFailure.RECIPIENT_FAILURE, 418, "x")));
        assertEquals("internal_error", EvalSpan.failureKind(new IllegalStateException()));
    }
}
