/*
 * Sends POST bodies through authz-pdp-authzen, answered by a PDP loaded from a rule document or by
 * no PDP at all, and checks responses, reports, metrics and logged lines. The rules let alice read
 * any Doc and write d1, let bob read only d1, and forbid the Doc "secret" with a reason. The tests
 * cover single evaluations, custom body-mapping paths, paths set to null, batches under each
 * evaluation semantic, subject, resource and action searches with paging, and what the policy does
 * when the PDP has no snapshot, is absent or answers too late.
 */
package com.mineza.policy.authzpdpauthzen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gateway.GatewayStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Runs authz-pdp-authzen through the gateway stand-in, answered by the PDP stand-in. */
class AuthzPdpAuthzenPolicyTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * f1 names no subject or action, so the assertions show it denying any read of "secret", even
     * by alice, whom p1 otherwise permits.
     */
    private static final String RULES = """
        {"rules": [
          {"id": "p1", "name": "readers", "effect": "permit", "subject": {"type": "User", "id": "alice"}, "action": "read", "resource": {"type": "Doc"}},
          {"id": "p2", "name": "bob", "effect": "permit", "subject": {"type": "User", "id": "bob"}, "action": "read", "resource": {"type": "Doc", "id": "d1"}},
          {"id": "p3", "name": "writers", "effect": "permit", "subject": {"type": "User", "id": "alice"}, "action": "write", "resource": {"type": "Doc", "id": "d1"}},
          {"id": "f1", "name": "secret", "effect": "forbid", "resource": {"type": "Doc", "id": "secret"}, "reason": "classified"}]}""";

    /**
     * Only p1 matches this request, because p3 covers writes.
     */
    private static final String ALICE_READS_D1 = """
        {"subject": {"type": "User", "id": "alice"}, "action": {"name": "read"}, "resource": {"type": "Doc", "id": "d1"}}""";

    /** The responses to each body, sent to the policy configured so, with the PDP given (or none). */
    private static JsonNode call(String pdp, String configuration, String... bodies) throws Exception {
        // Each body is written as a JSON string, so the policy receives raw text, including text
        // that is not JSON. A null pdp leaves the "pdp" member out entirely, which is the no-PDP
        // case.
        StringBuilder exchanges = new StringBuilder();
        for (String body : bodies) {
            exchanges.append(exchanges.isEmpty() ? "" : ",").append("{\"request\": {\"method\": \"POST\", \"body\": ").append(MAPPER.writeValueAsString(body)).append("}}");
        }
        return GatewayStandIn.run(
            """
            {%s "policies": [{"id": "authz-pdp-authzen", "configuration": %s}], "exchanges": [%s]}
            """.formatted(pdp == null ? "" : "\"pdp\": " + pdp + ",", configuration, exchanges)
        );
    }

    private static JsonNode body(JsonNode exchange) throws Exception {
        // The response body comes back as text and is parsed here to be inspected.
        return MAPPER.readTree(exchange.at("/response/body").asText());
    }

    @Test
    void evaluationAnswersThePdpDecisionAndReportsIt() throws Exception {
        // The decision log goes to standard error, so it is captured in an auto-flushing buffer.
        // It is restored in finally so that a failed run does not leave it redirected.
        PrintStream stderr = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        JsonNode out;
        System.setErr(new PrintStream(logged, true));
        try {
            out = GatewayStandIn.run(
                """
                {"pdp": %s, "policies": [{"id": "authz-pdp-authzen", "configuration": {"logDecisions": true}}],
                 "exchanges": [
                   {"request": {"method": "POST", "headers": {"X-Request-ID": "r-1"}, "body": %s}},
                   {"request": {"method": "POST", "body": {"subject": {"type": "User", "id": "alice"}, "action": {"name": "read"}, "resource": {"type": "Doc", "id": "secret"}}}},
                   {"request": {"method": "POST", "body": {"subject": {"type": "User", "id": 7}, "action": {"name": "read"}, "resource": {"type": "Doc", "id": "d1"}}}},
                   {"request": {"method": "POST", "body": "{not json"}}]}
                """.formatted(RULES, ALICE_READS_D1)
            );
        } finally {
            System.setErr(stderr);
        }

        JsonNode permitted = out.get(0);
        // The X-Request-ID sent by the client comes back on the response.
        assertEquals(200, permitted.at("/response/status").asInt());
        assertEquals("r-1", permitted.at("/response/headers/X-Request-ID/0").asText());
        // The AuthZEN answer has a boolean decision, and the matched policies report their effects
        // upper-cased.
        assertEquals(
            "{\"decision\":true,\"context\":{\"reason\":\"matched policies\",\"matchedPolicies\":[{\"policyId\":\"p1\",\"policyName\":\"readers\",\"effect\":\"PERMIT\"}]}}",
            permitted.at("/response/body").asText()
        );
        assertEquals("ALLOW", permitted.at("/reports/0/enforced").asText());
        assertEquals("authzen", permitted.at("/reports/0/caller").asText());
        // The logged line shows quoted ids, the verdict and the matched policy ids.
        assertTrue(logged.toString().contains("subject=User::\"alice\" action=read resource=Doc::\"d1\" decision=PERMIT matchedPolicies=[p1]"));

        // f1 wins over p1 and its reason is passed to the client.
        JsonNode forbidden = body(out.get(1));
        assertEquals(false, forbidden.get("decision").asBoolean());
        assertEquals("classified", forbidden.at("/context/reason").asText());
        assertEquals("DENY", out.at("/1/reports/0/outcome").asText());

        // A numeric subject id is refused with 400 before any PDP call.
        assertEquals(400, out.at("/2/response/status").asInt());
        assertEquals("invalid field: subject.id must be a string", body(out.get(2)).at("/error/message").asText());
        assertEquals("request body is not valid JSON", body(out.get(3)).at("/error/message").asText());
    }

    @Test
    void bodyMappingIsFollowed() throws Exception {
        // The paths replace the standard locations. Error messages show the path without the
        // leading "$.", as in "who.name".
        JsonNode out = call(
            RULES,
            """
            {"bodyMapping": {"subjectTypePath": "$.who.kind", "subjectIdPath": "$.who.name", "actionPath": "$.verb",
                             "resourceTypePath": "$.what.kind", "resourceIdPath": "$.what.name"}}""",
            "{\"who\": {\"kind\": \"User\", \"name\": \"bob\"}, \"verb\": \"read\", \"what\": {\"kind\": \"Doc\", \"name\": \"d1\"}}",
            "{\"who\": {\"kind\": \"User\"}, \"verb\": \"read\", \"what\": {\"kind\": \"Doc\", \"name\": \"d1\"}}"
        );

        assertEquals(true, body(out.get(0)).get("decision").asBoolean());
        assertEquals("missing required field: who.name", body(out.get(1)).at("/error/message").asText());
    }

    @Test
    void pathSetToNullReadsAsAbsent() throws Exception {
        // Null optional paths are read as absent and the request is still permitted. A null
        // subject id path leaves a required field missing, which gives 400.
        JsonNode optional = call(RULES, "{\"bodyMapping\": {\"actionPropertiesPath\": null, \"contextPath\": null}}", ALICE_READS_D1);
        JsonNode required = call(RULES, "{\"bodyMapping\": {\"subjectIdPath\": null}}", ALICE_READS_D1);

        assertEquals(true, body(optional.get(0)).get("decision").asBoolean());
        assertEquals(400, required.at("/0/response/status").asInt());
        assertTrue(body(required.get(0)).at("/error/message").asText().startsWith("missing required field"));
    }

    @Test
    void evaluationsTakeOmittedFieldsFromTheTopLevelAndStopAsTheSemanticSays() throws Exception {
        // The %s slot takes either nothing or an options member with its trailing comma, so one
        // template serves three semantics.
        String batch = """
            {"subject": {"type": "User", "id": "alice"}, "action": {"name": "read"}, %s
             "evaluations": [{"resource": {"type": "Doc", "id": "d1"}},
                             {"resource": {"type": "Doc", "id": "secret"}},
                             {"resource": "not an object"},
                             {"subject": {"type": "User", "id": "bob"}, "resource": {"type": "Doc", "id": "d1"}}]}""";
        // The four bodies run under the default semantic, deny_on_first_deny,
        // permit_on_first_permit, and as a plain body with no evaluations.
        JsonNode out = call(
            RULES,
            "{\"endpointType\": \"EVALUATIONS\"}",
            batch.formatted(""),
            batch.formatted("\"options\": {\"evaluations_semantic\": \"deny_on_first_deny\"},"),
            batch.formatted("\"options\": {\"evaluations_semantic\": \"permit_on_first_permit\"},"),
            ALICE_READS_D1
        );

        JsonNode all = body(out.get(0)).get("evaluations");
        assertEquals(4, all.size());
        // By default every entry is evaluated. The invalid third entry becomes a false decision
        // with an invalid_request reason instead of failing the whole batch, and the fourth
        // overrides the subject with bob.
        assertEquals("[true,false,false,true]", decisions(all));
        assertEquals("invalid_request", all.at("/2/context/reason").asText());
        assertEquals("invalid field: evaluations[2].resource must be an object", all.at("/2/context/message").asText());
        // deny_on_first_deny stops after the first false ("secret"). permit_on_first_permit stops
        // after the very first true.
        assertEquals("[true,false]", decisions(body(out.get(1)).get("evaluations")));
        assertEquals("[true]", decisions(body(out.get(2)).get("evaluations")));
        // no evaluations: one evaluation of the body
        assertEquals(true, body(out.get(3)).get("decision").asBoolean());
    }

    private static String decisions(JsonNode evaluations) {
        // This joins the entries' decisions into a compact text such as "[true,false]".
        StringBuilder decisions = new StringBuilder();
        evaluations.forEach(entry -> decisions.append(decisions.isEmpty() ? "" : ",").append(entry.get("decision").asBoolean()));
        return "[" + decisions + "]";
    }

    @Test
    void searchesAnswerThePermittedSubjectsResourcesAndActionsPaged() throws Exception {
        // With a limit of 1, the first page gives alice and next token "1". Token "1" gives bob
        // and an empty next token. The third body has no subject type and is refused.
        JsonNode subjects = call(RULES, "{\"endpointType\": \"SEARCH_SUBJECT\"}",
            "{\"subject\": {\"type\": \"User\"}, \"action\": {\"name\": \"read\"}, \"resource\": {\"type\": \"Doc\", \"id\": \"d1\"}, \"page\": {\"limit\": 1}}",
            "{\"subject\": {\"type\": \"User\"}, \"action\": {\"name\": \"read\"}, \"resource\": {\"type\": \"Doc\", \"id\": \"d1\"}, \"page\": {\"limit\": 1, \"token\": \"1\"}}",
            "{\"action\": {\"name\": \"read\"}, \"resource\": {\"type\": \"Doc\", \"id\": \"d1\"}}");
        JsonNode resources = call(RULES, "{\"endpointType\": \"SEARCH_RESOURCE\"}",
            "{\"subject\": {\"type\": \"User\", \"id\": \"bob\"}, \"action\": {\"name\": \"read\"}, \"resource\": {\"type\": \"Doc\"}}");
        JsonNode actions = call(RULES, "{\"endpointType\": \"SEARCH_ACTION\"}",
            "{\"subject\": {\"type\": \"User\", \"id\": \"alice\"}, \"resource\": {\"type\": \"Doc\", \"id\": \"d1\"}}");

        assertEquals("{\"page\":{\"next_token\":\"1\"},\"results\":[{\"type\":\"User\",\"id\":\"alice\"}]}", body(subjects.get(0)).toString());
        assertEquals("{\"page\":{\"next_token\":\"\"},\"results\":[{\"type\":\"User\",\"id\":\"bob\"}]}", body(subjects.get(1)).toString());
        assertEquals(400, subjects.at("/2/response/status").asInt());
        assertEquals("missing required field: subject.type", body(subjects.get(2)).at("/error/message").asText());
        // Only p2 lets bob read anything, and only d1.
        assertEquals("[{\"type\":\"Doc\",\"id\":\"d1\"}]", body(resources.get(0)).get("results").toString());
        // alice may read d1 through p1 and write it through p3. The result-count metric shows
        // these two.
        assertEquals("[{\"name\":\"read\"},{\"name\":\"write\"}]", body(actions.get(0)).get("results").toString());
        assertEquals(2, actions.at("/0/metrics/additionalMetrics/int_authz_result-count").asInt());
    }

    @Test
    void pdpNotReadyOrAwayFollowsTheNoSnapshotPolicy() throws Exception {
        // A PDP with no rules has no snapshot yet.
        String unloaded = "{}";
        // coldStartStatus replaces the refusal status, and the report records NOT_READY.
        JsonNode denied = call(unloaded, "{\"coldStartStatus\": 429}", ALICE_READS_D1).get(0);
        assertEquals(429, denied.at("/response/status").asInt());
        assertEquals("pdp_unavailable", body(denied).at("/error/message").asText());
        assertEquals("NOT_READY", denied.at("/reports/0/indeterminateCause").asText());

        // With PERMIT, the request is let through with reason "cold-start" and enforced is ALLOW.
        JsonNode permitted = call(unloaded, "{\"noSnapshotPolicy\": \"PERMIT\"}", ALICE_READS_D1).get(0);
        assertEquals("{\"decision\":true,\"context\":{\"reason\":\"cold-start\",\"matchedPolicies\":[]}}", permitted.at("/response/body").asText());
        assertEquals("ALLOW", permitted.at("/reports/0/enforced").asText());

        // This PDP loads its rules 300 ms in. Retrying every 50 ms for up to 2000 ms reaches a
        // decision, while a 100 ms limit gives up with 503.
        String loadingSoon = RULES.replace("{\"rules\"", "{\"readyAfterMs\": 300, \"rules\"");
        String retry = "{\"noSnapshotPolicy\": \"RETRY_THEN_DENY\", \"noSnapshotRetryDelayMs\": 50, \"noSnapshotMaxWaitMs\": %d}";
        assertEquals(true, body(call(loadingSoon, retry.formatted(2000), ALICE_READS_D1).get(0)).get("decision").asBoolean());
        assertEquals(503, call(loadingSoon, retry.formatted(100), ALICE_READS_D1).at("/0/response/status").asInt());

        // With no PDP, the call finds no handler, which gives 503 and error type pdp_unavailable.
        JsonNode away = call(null, "{}", ALICE_READS_D1).get(0);
        assertEquals(503, away.at("/response/status").asInt());
        assertEquals("pdp_unavailable", body(away).at("/error/message").asText());
        assertEquals("pdp_unavailable", away.at("/reports/0/errorType").asText());

        String slow = RULES.replace("{\"rules\"", "{\"replyDelayMs\": 500, \"rules\"");
        // A 500 ms reply against a 50 ms timeout times out. unavailableStatus 200 turns that into
        // a 200 denial with reason evaluation_timeout, and the error key GAPL_AUTHZ is recorded in
        // the metrics.
        JsonNode timedOut = call(slow, "{\"evalTimeoutMs\": 50, \"unavailableStatus\": 200}", ALICE_READS_D1).get(0);
        assertEquals(200, timedOut.at("/response/status").asInt());
        assertEquals("{\"decision\":false,\"context\":{\"reason\":\"evaluation_timeout\",\"matchedPolicies\":[]}}", timedOut.at("/response/body").asText());
        assertEquals("GAPL_AUTHZ", timedOut.at("/metrics/errorKey").asText());
    }
}
