package com.mineza.policy.tokenexchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gateway.GatewayStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Runs oauth2-token-exchange through the gateway stand-in, against the token endpoint stand-in on loopback. */
class OAuth2TokenExchangePolicyTest {

    private static final int PORT = 18931;
    private static final String ENDPOINT = "http://127.0.0.1:" + PORT + "/token";
    /**
     * The RFC 8693 access-token type URN, used as the subject and actor token type and as the
     * expected issued type in resource mode.
     */
    private static final String ACCESS_TOKEN = "urn:ietf:params:oauth:token-type:access_token";

    /** The token endpoint knows the client gw/s3cret and refuses the subject token "revoked". */
    private static JsonNode run(String tokenType, String resources, String configuration, String... subjectTokens) throws Exception {
        // Each subject token becomes one exchange that carries it in X-Subject-Token next to an
        // Authorization of "Bearer old", so the tests can see whether that header is replaced;
        // tokens "alice-token" and "revoked" give two objects joined by one comma.
        StringBuilder exchanges = new StringBuilder();
        for (String subjectToken : subjectTokens) {
            exchanges.append(exchanges.isEmpty() ? "" : ",")
                .append("{\"request\": {\"headers\": {\"X-Subject-Token\": \"").append(subjectToken).append("\", \"Authorization\": \"Bearer old\"}}}");
        }
        // The slots are, in order: the port, the token_type the endpoint returns, the resources
        // list (an empty string leaves it empty), the raw policy configuration and the exchanges.
        return GatewayStandIn.run(
            """
            {"tokenEndpoint": {"port": %d, "clients": {"gw": "s3cret"}, "invalidSubjectTokens": ["revoked"], "tokenType": "%s"},
             "resources": [%s],
             "policies": [{"id": "oauth2-token-exchange", "configuration": %s}],
             "exchanges": [%s]}
            """.formatted(PORT, tokenType, resources, configuration, exchanges)
        );
    }

    private static String decoded(JsonNode exchange, String header) {
        String value = exchange.at("/request/headers/" + header + "/0").asText();
        // Splits at the first space: "Bearer abc" keeps "Bearer " and URL-safe Base64-decodes
        // "abc"; with no space, indexOf gives -1, so the prefix is empty and the whole value is
        // decoded.
        return value.substring(0, value.indexOf(' ') + 1) + new String(Base64.getUrlDecoder().decode(value.substring(value.indexOf(' ') + 1)), StandardCharsets.UTF_8);
    }

    /**
     * basic sets useClientAuthorizationHeader on the resource named idp, choosing whether the
     * gw/s3cret credentials go in an HTTP Basic header or in the form.
     */
    private static String resource(String clientSecret, boolean basic) {
        return """
            {"name": "idp", "type": "oauth2", "configuration": {"tokenEndpoint": "%s", "clientId": "gw", "clientSecret": "%s", "useClientAuthorizationHeader": %s}}
            """.formatted(ENDPOINT, clientSecret, basic);
    }

    @Test
    void resourceModeExchangesTheSubjectTokenThroughTheNamedResource() throws Exception {
        String configuration = """
            {"oauth2Resource": "%s", "subjectToken": "{#request.headers['X-Subject-Token'][0]}", "subjectTokenType": "%s",
             "audience": "orders", "scopes": ["read", "", "write"]}""";
        // The first exchange succeeds, and the endpoint refuses the second because its subject
        // token is "revoked".
        JsonNode out = run("Bearer", resource("s3cret", true), configuration.formatted("idp", ACCESS_TOKEN), "alice-token", "revoked");

        JsonNode exchanged = out.get(0);
        assertTrue(exchanged.get("forwarded").asBoolean());
        // The empty entry in ["read", "", "write"] is dropped and the remaining scopes are sent
        // joined by one space.
        assertEquals("Bearer subject_token=alice-token;audience=orders;scope=read write", decoded(exchanged, "Authorization"));
        assertEquals(ACCESS_TOKEN, exchanged.at("/attributes/token-exchange.issued_token_type").asText());
        assertEquals(3600, exchanged.at("/attributes/token-exchange.expires_in").asLong());
        assertEquals("read write", exchanged.at("/attributes/token-exchange.scope").asText());

        JsonNode refused = out.get(1);
        // A refusal by the endpoint fails the exchange with 502, and the message carries the
        // endpoint's error code.
        assertEquals(502, refused.at("/failure/status").asInt());
        assertEquals("OAUTH2_TOKEN_EXCHANGE_ERROR", refused.at("/failure/key").asText());
        assertTrue(refused.at("/failure/message").asText().startsWith("OAuth 2.0 Token Exchange failed: "));
        assertTrue(refused.at("/failure/message").asText().contains("invalid_grant"));

        // A resource name that matches no declared resource fails with 500 and names the missing
        // resource.
        JsonNode unknown = run("Bearer", resource("s3cret", true), configuration.formatted("nope", ACCESS_TOKEN), "alice-token").get(0);
        assertEquals(500, unknown.at("/failure/status").asInt());
        assertEquals("No OAuth2 resource defined with name [nope]", unknown.at("/failure/message").asText());
    }

    @Test
    void inlineModeSendsWhatIsSetAndReportsTheEndpointsError() throws Exception {
        // The slots are the endpoint, the client secret, the Basic flag, and the subject and actor
        // token types; the spaces around X-Exchanged are trimmed, because the header is read back
        // under the bare name.
        String configuration = """
            {"connectionMode": "INLINE", "tokenEndpoint": "%s", "clientId": "gw", "clientSecret": "%s", "useClientAuthorizationHeader": %s,
             "subjectToken": "{#request.headers['X-Subject-Token'][0]}", "subjectTokenType": "%s", "resource": "https://api.example/orders",
             "actorToken": "agent-token", "actorTokenType": "%s", "requestedTokenType": "urn:ietf:params:oauth:token-type:jwt",
             "authorizationHeader": " X-Exchanged "}""";
        // The first argument sets the token_type the endpoint reports, and it becomes the scheme
        // of the written header, as DPoP shows.
        JsonNode basic = run("DPoP", "", configuration.formatted(ENDPOINT, "s3cret", true, ACCESS_TOKEN, ACCESS_TOKEN), "alice-token").get(0);
        JsonNode form = run("N_A", "", configuration.formatted(ENDPOINT, "s3cret", false, ACCESS_TOKEN, ACCESS_TOKEN), "alice-token").get(0);
        JsonNode badClient = run("Bearer", "", configuration.formatted(ENDPOINT, "wrong", false, ACCESS_TOKEN, ACCESS_TOKEN), "alice-token").get(0);
        JsonNode noEndpoint = run("Bearer", "", configuration.formatted(" ", "s3cret", true, ACCESS_TOKEN, ACCESS_TOKEN), "alice-token").get(0);

        assertEquals("DPoP subject_token=alice-token;resource=https://api.example/orders;actor_token=agent-token", decoded(basic, "X-Exchanged"));
        // Writing to a custom header leaves the incoming Authorization header as it was.
        assertEquals("Bearer old", basic.at("/request/headers/Authorization/0").asText());
        assertEquals("urn:ietf:params:oauth:token-type:jwt", basic.at("/attributes/token-exchange.issued_token_type").asText());
        // client credentials as form parameters; a not-applicable token type is sent as Bearer
        assertTrue(decoded(form, "X-Exchanged").startsWith("Bearer subject_token=alice-token"));

        // A wrong client secret gets 401 invalid_client from the endpoint, and the exchange stops
        // with 502 instead of being forwarded.
        assertFalse(badClient.get("forwarded").asBoolean());
        assertEquals(502, badClient.at("/failure/status").asInt());
        assertEquals(
            "OAuth 2.0 Token Exchange failed: token endpoint returned 401 invalid_client: client authentication failed",
            badClient.at("/failure/message").asText()
        );
        // A blank tokenEndpoint of " " counts as missing, so inline mode fails before contacting
        // any endpoint.
        assertEquals(
            "OAuth 2.0 Token Exchange failed: tokenEndpoint is required when the connection is configured inline",
            noEndpoint.at("/failure/message").asText()
        );
    }
}
