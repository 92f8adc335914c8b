/*
 * Sends one POST to /v1/responses through ai-token-compression and compares the body that goes
 * upstream. When the llm.kind attribute is TOOL_CALL, the function_call_output entries are
 * compacted according to the profile, while the model, previous_response_id, user message and call
 * ids stay as they were. Any other kind, a missing kind, an empty body, a body that is not JSON,
 * or a chat-completion body goes upstream byte for byte.
 */
package com.mineza.policy.ai_token_compression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gateway.GatewayStandIn;

import org.junit.jupiter.api.Test;

/** Runs ai-token-compression through the gateway stand-in. */
class AiTokenCompressionPolicyTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * At 2500 characters, this text is long enough for the ALL profile to cut.
     */
    private static final String LONG_TEXT = "x".repeat(2500);

    /** An agent handing back two tool outputs, one JSON and one text, after a message. */
    private static final String TOOL_RESULTS = MAPPER.createObjectNode()
        .put("model", "gpt-4.1")
        .put("previous_response_id", "resp_1")
        .set(
            "input",
            MAPPER.createArrayNode()
                .add(MAPPER.createObjectNode().put("role", "user").put("content", "what   is  the weather?"))
                .add(MAPPER.createObjectNode().put("type", "function_call_output").put("call_id", "c1")
                    .put("output", "{ \"city\": \"Paris\",  \"rain\": null, \"tags\": [],\n \"temp\": 12 }"))
                .add(MAPPER.createObjectNode().put("type", "function_call_output").put("call_id", "c2")
                    .put("output", "sunny \n\n  and   warm " + LONG_TEXT))
        )
        .toString();

    /** The body that goes upstream for one request with that kind attribute and body. */
    private static String upstream(String configuration, String kind, String body) throws Exception {
        // A null kind leaves the attribute out entirely, rather than setting it to an empty value.
        String attributes = kind == null ? "{}" : "{\"gravitee.attribute.llm.kind\": \"" + kind + "\"}";
        // The body is written as a JSON string, so the policy sees raw text. The upstream body is
        // read back as text.
        JsonNode out = GatewayStandIn.run(
            """
            {"policies": [{"id": "ai-token-compression", "configuration": %s}],
             "exchanges": [{"request": {"method": "POST", "path": "/v1/responses", "body": %s}, "attributes": %s}]}
            """.formatted(configuration, MAPPER.writeValueAsString(body), attributes)
        );
        return out.at("/0/request/body").asText();
    }

    @Test
    void toolOutputsGoUpstreamSmallerInTheSameShapeAtTheConfiguredProfile() throws Exception {
        // The empty configuration and "DEFAULT" give different results: the assertions below show
        // that only the empty one drops null and empty members.
        JsonNode standard = MAPPER.readTree(upstream("{}", "TOOL_CALL", TOOL_RESULTS));
        JsonNode byDefault = MAPPER.readTree(upstream("{\"profile\": \"DEFAULT\"}", "TOOL_CALL", TOOL_RESULTS));
        JsonNode all = MAPPER.readTree(upstream("{\"profile\": \"ALL\"}", "TOOL_CALL", TOOL_RESULTS));

        JsonNode sent = MAPPER.readTree(TOOL_RESULTS);
        for (JsonNode compressed : new JsonNode[] { standard, byDefault, all }) {
            assertEquals("gpt-4.1", compressed.get("model").asText());
            assertEquals("resp_1", compressed.get("previous_response_id").asText());
            assertEquals(sent.at("/input/0"), compressed.at("/input/0"));
            assertEquals("c2", compressed.at("/input/2/call_id").asText());
        }
        // DEFAULT only removes the whitespace between JSON tokens.
        assertEquals("{\"city\":\"Paris\",\"rain\":null,\"tags\":[],\"temp\":12}", byDefault.at("/input/1/output").asText());
        assertEquals("{\"city\":\"Paris\",\"temp\":12}", standard.at("/input/1/output").asText());
        // The empty configuration collapses each whitespace run in text to one space but keeps the
        // full length.
        assertEquals("sunny and warm " + LONG_TEXT, standard.at("/input/2/output").asText());
        // The input text is 15 + 2500 = 2515 characters. ALL keeps the first 2000 (15 + 1985),
        // drops 515 and appends a marker with that count.
        assertEquals("sunny and warm " + "x".repeat(1985) + "…[515 chars cut]", all.at("/input/2/output").asText());
    }

    @Test
    void everyOtherRequestGoesUpstreamExactlyAsItCame() throws Exception {
        // The comparison is exact string equality, so even the whitespace must survive untouched.
        assertEquals(TOOL_RESULTS, upstream("{}", null, TOOL_RESULTS));
        assertEquals(TOOL_RESULTS, upstream("{}", "CHAT", TOOL_RESULTS));
        assertEquals("", upstream("{}", "TOOL_CALL", ""));
        assertEquals("not { json", upstream("{}", "TOOL_CALL", "not { json"));
        String chatCompletion = "{ \"model\": \"m\", \"messages\": [] }";
        assertEquals(chatCompletion, upstream("{}", "TOOL_CALL", chatCompletion));
    }
}
