/*
 * Runs the gapl-authz policy end to end through GatewayStandIn.run. Each test supplies a PDP rule
 * set, the policy configuration and one or more exchanges, and reads back one result per exchange.
 * A result holds whether the request was forwarded, the failure returned, the reports, the spans
 * and the attributes. The tests cover permit and deny, resource resolution through a declared
 * entity kind, agent identity and conversation id in the PDP context, and the outcomes when the
 * PDP is absent, not ready or failing.
 */
package com.mineza.policy.authzpep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gateway.GatewayStandIn;

import org.junit.jupiter.api.Test;

/** Runs gapl-authz through the gateway stand-in, against the PDP stand-in. */
class GaplAuthzPolicyTest {

    /**
     * The subject comes from X-User, the action from the method and the resource from the path,
     * while the missing property reads a header that no request sends. Tracing is on, so each
     * evaluation records a span. Variants replace the tracingEnabled text, which also turns
     * tracing off.
     */
    private static final String CONFIGURATION = """
        {"subjectType": "User", "subjectExpr": "{#request.headers['X-User'][0]}", "actionExpr": "{#request.method}",
         "resourceType": "Doc", "resourceExpr": "{#request.path}",
         "subjectPropertiesExpr": {"team": "{#request.headers['X-Team'][0]}", "missing": "{#request.headers['X-None'][0]}"},
         "contextExpr": {"channel": "web"}, "denyStatus": 401, "denyMessage": "Not for you", "tracingEnabled": true}""";

    /**
     * A null pdp omits the pdp key entirely, which the tests use to run with no PDP to answer;
     * otherwise the key and a trailing comma are put before policies.
     */
    private static JsonNode run(String pdp, String configuration, String... exchanges) throws Exception {
        return GatewayStandIn.run(
            """
            {%s "policies": [{"id": "gapl-authz", "configuration": %s}], "exchanges": [%s]}
            """.formatted(pdp == null ? "" : "\"pdp\": " + pdp + ",", configuration, String.join(",", exchanges))
        );
    }

    /**
     * Builds one GET of /docs/1 as the given user in team eng; attributes is raw JSON placed
     * inside the attributes object, so an empty string means none.
     */
    private static String request(String user, String attributes) {
        return """
            {"request": {"method": "GET", "path": "/docs/1", "headers": {"X-User": "%s", "X-Team": "eng"}}, "attributes": {%s}}
            """.formatted(user, attributes);
    }

    @Test
    void enforcesThePdpDecisionOnTheEvaluatedRequest() throws Exception {
        // The rule permits only alice and also requires the team property, the configured channel
        // and caller pep, which the PEP adds itself, so a permit shows that all of them reached
        // the PDP.
        String pdp = """
            {"rules": [{"id": "p1", "effect": "permit", "subject": {"type": "User", "id": "alice"}, "action": "GET", "resource": {"type": "Doc", "id": "/docs/1"},
                        "when": {"subject.properties.team": "eng", "context.channel": "web", "context.caller": "pep"}}]}""";
        JsonNode out = run(pdp, CONFIGURATION, request("alice", ""), request("bob", ""));

        assertTrue(out.at("/0/forwarded").asBoolean());
        assertEquals("ALLOW", out.at("/0/reports/0/enforced").asText());
        assertEquals("permit", out.at("/0/spans/0/attributes/gravitee.authz.decision").asText());
        assertEquals("ok", out.at("/0/spans/0/end").asText());
        // tracingRecordIds is not set, so the traced span must not carry the subject id.
        assertTrue(out.at("/0/spans/0/attributes/gravitee.authz.subject.id").isMissingNode());

        // bob matches no rule, so the default deny is enforced with the configured 401 and
        // message, and the failure parameters carry the evaluated subject and resource.
        JsonNode denied = out.get(1);
        assertFalse(denied.get("forwarded").asBoolean());
        assertEquals(401, denied.at("/failure/status").asInt());
        assertEquals("GAPL_AUTHZ", denied.at("/failure/key").asText());
        assertEquals("Not for you", denied.at("/failure/message").asText());
        assertEquals("bob", denied.at("/failure/parameters/subjectId").asText());
        assertEquals("/docs/1", denied.at("/failure/parameters/resourceId").asText());
        assertEquals("default_deny", denied.at("/spans/0/attributes/gravitee.authz.decision.kind").asText());
        // A default deny is reported with outcome INDETERMINATE rather than as an explicit deny.
        assertEquals("INDETERMINATE", denied.at("/reports/0/outcome").asText());
    }

    @Test
    void resourceIsResolvedAsAnEntityOfTheMcpResourceKind() throws Exception {
        // the flow's entities, declared beside the PDP
        String pdp = """
            {"rules": [{"id": "tool", "effect": "permit", "action": "GET", "resource": {"type": "Doc", "id": "tool-7"}}]},
            "entities": {"tool": {"/docs/1": "tool-7"}}""";
        // The first request is tagged as a tool, which the declared entities map from /docs/1 to
        // tool-7, the resource the rule names; the second has no tag.
        JsonNode out = run(pdp, CONFIGURATION, request("alice", "\"mcp_resource_type\": \"tool\""), request("alice", ""));

        assertTrue(out.at("/0/forwarded").asBoolean());
        // without the kind, the raw path is not the entity that the rule names
        assertFalse(out.at("/1/forwarded").asBoolean());
    }

    @Test
    void agentIdentityFromTheTokenClaimsReachesThePdpContext() throws Exception {
        // The expected ids are computed with entityIdFor, so the rule matches the ids in the form
        // the PEP sends them.
        String agent = AgentIdentityResolver.entityIdFor("agent-app");
        String user = AgentIdentityResolver.entityIdFor("user-1");
        String pdp = """
            {"rules": [{"id": "agents", "effect": "permit", "when": {"context.agent.__entity.id": "%s", "context.agent_origin.__entity.id": "%s",
                                                                      "context.conversationId": "conv-9"}}]}""".formatted(agent, user);
        // The act claim names agent-app through gis and user-1 as sub; the rule expects agent-app
        // as the agent and user-1 as the origin.
        String claims = "\"jwt.claims\": {\"sub\": \"user-1\", \"client_profile\": \"ai_agent_Graph\", \"act\": {\"sub\": \"user-1\", \"gis\": \"agent-app\"}}";
        // The conversation id is given as an attribute, then as the X-Gravitee-Conversation-Id
        // header, then not at all; the rule requires conv-9, so only the third request is denied.
        JsonNode out = run(
            pdp,
            CONFIGURATION,
            request("alice", claims + ", \"gravitee.attribute.conversation.id\": \"conv-9\""),
            """
            {"request": {"method": "GET", "path": "/docs/1", "headers": {"X-User": "alice", "X-Gravitee-Conversation-Id": "conv-9"}}, "attributes": {%s}}
            """.formatted(claims),
            request("alice", claims)
        );

        JsonNode attributes = out.at("/0/attributes");
        assertTrue(out.at("/0/forwarded").asBoolean());
        assertEquals(agent, attributes.get("gravitee.attribute.agent").asText());
        assertEquals("agent-app", attributes.get("gravitee.attribute.agent.client_id").asText());
        // The ai_agent_Graph profile is recorded as _graph, lowercased.
        assertEquals("_graph", attributes.get("gravitee.attribute.agent.profile").asText());
        // With a single actor, the chain holds only user-1's entity id.
        assertEquals("[\"" + user + "\"]", attributes.get("gravitee.attribute.agent.chain").toString());
        assertEquals(agent, out.at("/0/reports/0/actorId").asText());
        assertEquals("conv-9", out.at("/0/reports/0/conversationId").asText());
        // the conversation id read from its request header
        assertTrue(out.at("/1/forwarded").asBoolean());
        assertFalse(out.at("/2/forwarded").asBoolean());
    }

    @Test
    void pdpUnavailableOrNotReadyFailsClosedUnlessConfiguredOtherwise() throws Exception {
        // With no pdp key the call finds no handler, and the policy fails closed with 503,
        // labelled pdp_unavailable in the report and no_handlers on the span.
        JsonNode away = run(null, CONFIGURATION, request("alice", "")).get(0);
        assertEquals(503, away.at("/failure/status").asInt());
        assertEquals("Authorization engine unavailable", away.at("/failure/message").asText());
        assertEquals("pdp_unavailable", away.at("/reports/0/errorType").asText());
        assertEquals("no_handlers", away.at("/spans/0/attributes/gravitee.authz.failure").asText());

        // An empty PDP object answers but is not ready, and with the default DENY handling this
        // also gives 503.
        JsonNode notReady = run("{}", CONFIGURATION, request("alice", "")).get(0);
        assertEquals(503, notReady.at("/failure/status").asInt());
        assertEquals("NOT_READY", notReady.at("/reports/0/indeterminateCause").asText());

        // Replacing the tracing text both sets PERMIT and drops tracingEnabled, which is why no
        // span is expected for the permitted request.
        String permit = CONFIGURATION.replace("\"tracingEnabled\": true", "\"noSnapshotPolicy\": \"PERMIT\"");
        JsonNode permitted = run("{}", permit, request("alice", "")).get(0);
        assertTrue(permitted.get("forwarded").asBoolean());
        assertEquals("ALLOW", permitted.at("/reports/0/enforced").asText());
        assertEquals(0, permitted.get("spans").size());

        // Retrying every 50 ms within the default 1500 ms wait, the policy reaches a PDP that is
        // ready after 200 ms after about four retries and enforces its permit.
        String retry = CONFIGURATION.replace("\"tracingEnabled\": true", "\"noSnapshotPolicy\": \"RETRY_THEN_DENY\", \"noSnapshotRetryDelayMs\": 50");
        assertTrue(run("{\"readyAfterMs\": 200, \"rules\": [{\"effect\": \"permit\"}]}", retry, request("alice", "")).at("/0/forwarded").asBoolean());

        // A failure code of 500 becomes the response status with its own message; the span labels
        // it engine_error and the report gives the cause ERROR.
        JsonNode failed = run("{\"failureCode\": 500, \"rules\": []}", CONFIGURATION, request("alice", "")).get(0);
        assertEquals(500, failed.at("/failure/status").asInt());
        assertEquals("Authorization evaluation failed", failed.at("/failure/message").asText());
        assertEquals("engine_error", failed.at("/spans/0/attributes/gravitee.authz.failure").asText());
        assertEquals("ERROR", failed.at("/reports/0/indeterminateCause").asText());
    }
}
