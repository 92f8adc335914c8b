/*
 * Drives the mcp-acl policy end to end. call builds one exchange as JSON, and run wraps the
 * exchanges with the ACL configuration and passes them to GatewayStandIn.run. The returned array
 * holds one result per exchange, in order, with its forwarded flag, final request and response,
 * headers and metrics. listed parses a returned response body back into JSON to collect the names
 * that survived filtering.
 */
package com.mineza.policy.mcpacl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gateway.GatewayStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs mcp-acl through the gateway stand-in. */
class McpAclPolicyTest {

    /**
     * Shared by the helpers, both to turn bodies into JSON strings and to parse bodies that come
     * back as text.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Grants the tools, prompts and resources named here, and everything to an admin. */
    private static final String ACL = """
        {"authorizations": [
          {"condition": "{#request.headers['X-Role'][0] == 'admin'}",
           "authorizedFeatures": [{"patternType": "ANY", "methods": ["TOOLS_LIST", "TOOLS_CALL"]}]},
          {"authorizedFeatures": [
            {"patternType": "EXPRESSION", "patternValue": "get_*, list_?", "methods": ["TOOLS_LIST", "TOOLS_CALL"]},
            {"patternType": "LITERAL", "patternValue": "{#request.headers['X-Prompt'][0]}", "methods": ["PROMPTS_LIST", "PROMPTS_GET"]},
            {"patternType": "LITERAL", "patternValue": "file:///public.txt", "methods": ["RESOURCES_LIST", "RESOURCES_READ", "RESOURCES_SUBSCRIBE"]},
            {"patternType": "EXPRESSION", "patternValue": "file:///public/*", "methods": ["RESOURCES_TEMPLATES_LIST"]}]}]}""";

    /** One exchange per call: {method, params, headers, upstream result}. */
    private static JsonNode run(String... exchanges) throws Exception {
        // The ACL is inserted raw as the policy configuration and the exchanges are joined with
        // commas, so each argument must already be a JSON object.
        return GatewayStandIn.run(
            """
            {"policies": [{"id": "mcp-acl", "configuration": %s}], "exchanges": [%s]}""".formatted(ACL, String.join(",", exchanges))
        );
    }

    private static String call(String method, String params, String headers, String result) throws Exception {
        // Every exchange uses id 7; a null params leaves the member out entirely rather than
        // sending null, which is how the tests make calls without a name.
        String request = "{\"jsonrpc\": \"2.0\", \"id\": 7, \"method\": \"" + method + "\"" + (params == null ? "" : ", \"params\": " + params) + "}";
        String response = "{\"jsonrpc\": \"2.0\", \"id\": 7, \"result\": " + result + "}";
        // Bodies go in as JSON strings, so the exact text, spaces included, is what the gateway
        // sees and what comes back; headers go in raw and must be a JSON object.
        return """
            {"request": {"method": "POST", "headers": %s, "body": %s}, "response": {"status": 200, "body": %s}}
            """.formatted(headers, MAPPER.writeValueAsString(request), MAPPER.writeValueAsString(response));
    }

    private static List<String> listed(JsonNode exchange, String items, String key) throws Exception {
        List<String> names = new ArrayList<>();
        // The body returns as text and is parsed again; an absent path yields a missing node whose
        // forEach visits nothing, so the list is then empty.
        MAPPER.readTree(exchange.at("/response/body").asText()).at("/result/" + items).forEach(item -> names.add(item.get(key).asText()));
        return names;
    }

    @Test
    void listingsKeepOnlyWhatAnAuthorizationGrants() throws Exception {
        // Under the unconditional authorization, get_weather matches get_* and list_a matches
        // list_? with its one character, while list_ab has two characters after the underscore and
        // drop_db matches neither.
        String tools = "{\"tools\": [{\"name\": \"get_weather\", \"inputSchema\": {\"type\": \"object\"}}, {\"name\": \"list_a\", \"inputSchema\": {\"type\": \"object\"}},"
            + " {\"name\": \"list_ab\", \"inputSchema\": {\"type\": \"object\"}}, {\"name\": \"drop_db\", \"inputSchema\": {\"type\": \"object\"}}]}";
        String granted = "{\"tools\": [{\"name\": \"get_weather\", \"inputSchema\": {\"type\": \"object\"}}]}";
        JsonNode out = run(
            call("tools/list", null, "{}", tools),
            call("tools/list", null, "{\"X-Role\": \"admin\"}", tools),
            call("tools/list", null, "{}", granted),
            call("prompts/list", null, "{\"X-Prompt\": \"summary\"}", "{\"prompts\": [{\"name\": \"summary\"}, {\"name\": \"secret\"}]}"),
            call("resources/list", null, "{}", "{\"resources\": [{\"uri\": \"file:///public.txt\", \"name\": \"p\"}, {\"uri\": \"file:///etc/passwd\", \"name\": \"s\"}]}"),
            call("resources/templates/list", null, "{}",
                "{\"resourceTemplates\": [{\"uriTemplate\": \"file:///public/{name}\", \"name\": \"p\"}, {\"uriTemplate\": \"file:///private/{name}\", \"name\": \"s\"}]}")
        );

        assertEquals(List.of("get_weather", "list_a"), listed(out.get(0), "tools", "name"));
        // The filtered body is shorter than the upstream one, so Content-Length has to be
        // recomputed; every character here is ASCII, so the text length equals the byte count.
        assertEquals(Integer.toString(out.at("/0/response/body").asText().length()), out.at("/0/response/headers/Content-Length/0").asText());
        // The X-Role header makes the admin condition true, and its ANY pattern keeps all four
        // tools.
        assertEquals(4, listed(out.get(1), "tools", "name").size());
        // nothing to remove: the upstream response is passed as it was
        assertEquals("{\"jsonrpc\": \"2.0\", \"id\": 7, \"result\": " + granted + "}", out.at("/2/response/body").asText());
        // This LITERAL pattern is an expression read from the X-Prompt header, here summary, so
        // secret is dropped.
        assertEquals(List.of("summary"), listed(out.get(3), "prompts", "name"));
        assertEquals(List.of("file:///public.txt"), listed(out.get(4), "resources", "uri"));
        assertEquals(List.of("file:///public/{name}"), listed(out.get(5), "resourceTemplates", "uriTemplate"));
    }

    @Test
    void callsOnWhatNoAuthorizationGrantsAreAnsweredWithAJsonRpcError() throws Exception {
        JsonNode out = run(
            call("tools/call", "{\"name\": \"drop_db\", \"arguments\": {}}", "{}", "{}"),
            call("tools/call", "{\"name\": \"get_weather\", \"arguments\": {\"city\": \"Paris\"}}", "{}", "{\"content\": []}"),
            call("prompts/get", "{\"name\": \"secret\"}", "{\"X-Prompt\": \"summary\"}", "{}"),
            call("resources/read", "{\"uri\": \"file:///etc/passwd\"}", "{}", "{}"),
            call("resources/subscribe", "{\"uri\": \"file:///etc/passwd\"}", "{}", "{}"),
            call("resources/read", "{\"uri\": \"file:///public.txt\"}", "{}", "{\"contents\": []}")
        );

        JsonNode refused = out.get(0);
        // A refusal is not forwarded upstream; it is answered with HTTP 200 carrying a compact
        // JSON-RPC error, in which the null data given by the strategy does not appear.
        assertFalse(refused.get("forwarded").asBoolean());
        assertEquals(200, refused.at("/response/status").asInt());
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":7,\"error\":{\"code\":-32602,\"message\":\"Unknown tool: drop_db\"}}", refused.at("/response/body").asText());
        // The error code is also recorded as a long additional metric.
        assertEquals(-32602, refused.at("/metrics/additionalMetrics/long_mcp-proxy_response-error-code").asInt());

        assertTrue(out.at("/1/forwarded").asBoolean());
        assertEquals("{\"jsonrpc\": \"2.0\", \"id\": 7, \"method\": \"tools/call\", \"params\": {\"name\": \"get_weather\", \"arguments\": {\"city\": \"Paris\"}}}", out.at("/1/request/body").asText());
        assertEquals("Unknown prompt: secret", MAPPER.readTree(out.at("/2/response/body").asText()).at("/error/message").asText());
        // Reading or subscribing to an ungranted resource gives code -32002, with the refused uri
        // under data.
        for (int i : new int[] { 3, 4 }) {
            JsonNode error = MAPPER.readTree(out.at("/" + i + "/response/body").asText()).get("error");
            assertEquals(-32002, error.get("code").asInt());
            assertEquals("file:///etc/passwd", error.at("/data/uri").asText());
        }
        assertTrue(out.at("/5/forwarded").asBoolean());
    }

    @Test
    void callsWithoutTheirNameAreRefusedAsUnknown() throws Exception {
        // No params, or a null uri, leave the name null, and none of these requests is granted, so
        // each is refused as unknown.
        JsonNode out = run(
            call("tools/call", null, "{}", "{}"),
            call("prompts/get", null, "{}", "{}"),
            call("resources/read", "{\"uri\": null}", "{}", "{}"),
            call("resources/subscribe", null, "{}", "{}")
        );

        assertEquals("Unknown tool: null", MAPPER.readTree(out.at("/0/response/body").asText()).at("/error/message").asText());
        assertEquals("Unknown prompt: null", MAPPER.readTree(out.at("/1/response/body").asText()).at("/error/message").asText());
        for (int i : new int[] { 2, 3 }) {
            assertEquals(-32002, MAPPER.readTree(out.at("/" + i + "/response/body").asText()).at("/error/code").asInt());
        }
    }

    @Test
    void listingResponseThatIsNotJsonRpcGoesToTheClientAsSent() throws Exception {
        // The 502 HTML body is not JSON-RPC, so the listing filter leaves the status and body as
        // the upstream sent them.
        JsonNode out = run("""
            {"request": {"method": "POST", "body": {"jsonrpc": "2.0", "id": 7, "method": "tools/list"}},
             "response": {"status": 502, "body": "<html>Bad gateway</html>"}}""");

        assertEquals(502, out.at("/0/response/status").asInt());
        assertEquals("<html>Bad gateway</html>", out.at("/0/response/body").asText());
    }

    @Test
    void bodiesThatAreNotMcpOrHaveNoStrategyPassUntouched() throws Exception {
        // The first body is not JSON-RPC at all, while initialize and ping have no strategy, so
        // all three are forwarded.
        JsonNode out = run(
            """
            {"request": {"method": "POST", "body": "plain text"}}""",
            call("initialize", "{\"protocolVersion\": \"2025-06-18\"}", "{}", "{}"),
            call("ping", null, "{}", "{}")
        );

        assertEquals("plain text", out.at("/0/request/body").asText());
        assertTrue(out.at("/1/forwarded").asBoolean());
        assertTrue(out.at("/2/forwarded").asBoolean());
    }
}
