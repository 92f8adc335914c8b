/*
 * Runs the protobuf-json policy through GatewayStandIn.run, one exchange per run. inline builds a
 * configuration with an inline schema, a format and JSON printer options, and registry builds one
 * that points at the registry resource with a raw id setting. The results are checked for
 * converted bodies, rewritten headers, failures with their keys, and messages or Kafka records
 * that were interrupted.
 */
package com.mineza.policy.transform.protobuf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gateway.GatewayStandIn;

import org.junit.jupiter.api.Test;

/** Runs protobuf-json through the gateway stand-in, on bodies, HTTP messages and Kafka records. */
class ProtobufJsonTransformPolicyTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The User schema has name as field 1, age as field 2 and a string map tags as field 3.
     */
    static final String USER = "syntax = \"proto3\";\npackage demo;\nmessage User {\n  string name = 1;\n  int32 age = 2;\n  map<string, string> tags = 3;\n}\n";

    /** User{name: "ann", age: 3}, unframed, then with the Confluent framing of schema 1 and of schema 7. */
    private static final String ANN = "CgNhbm4QAw==";
    private static final String ANN_1 = "AAAAAAEACgNhbm4QAw==";
    private static final String ANN_7 = "AAAAAAcACgNhbm4QAw==";

    /**
     * One schema-registry resource named registry, holding the User schema under id 7 only, so any
     * other id is absent.
     */
    private static final String REGISTRY = """
        [{"name": "registry", "type": "schema-registry", "configuration": {"schemas": {"7": {"content": %s}}}}]
        """.formatted(quoted(USER));

    /**
     * Escapes quotes and newlines so text can be embedded in JSON; the checked exception is
     * wrapped so the method works in static initializers.
     */
    private static String quoted(String text) {
        try {
            return MAPPER.writeValueAsString(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonNode run(String resources, String configuration, String exchange) throws Exception {
        return GatewayStandIn.run(
            """
            {"resources": %s, "policies": [{"id": "protobuf-json", "configuration": %s}], "exchanges": [%s]}
            """.formatted(resources, configuration, exchange)
        ).get(0);
    }

    private static String inline(String conversion, String format, String json) {
        return """
            {"conversion": "%s", "protobufIn": {"schemaLocation": "inline", "serializationFormat": "%s", "inline": {"schemaDefinition": %s}}, "json": %s}
            """.formatted(conversion, format, quoted(USER), json);
    }

    /**
     * The id is inserted raw, so it can be null or an object saying where the id comes from.
     */
    private static String registry(String conversion, String id) {
        return """
            {"conversion": "%s", "protobufIn": {"schemaLocation": "schema-registry", "schemaRegistry": {"resourceName": "registry", "id": %s}}}
            """.formatted(conversion, id);
    }

    @Test
    void bodiesWithAnInlineSchemaAreConvertedBothWays() throws Exception {
        String ann = "{\"request\": {\"method\": \"POST\", \"body\": {\"name\": \"ann\", \"age\": 3}}}";
        JsonNode simple = run("[]", inline("json-to-protobuf", "simple", "{}"), ann);
        JsonNode confluent = run("[]", inline("json-to-protobuf", "confluent", "{}"), ann);
        // A number for a string field and an unknown field make the conversion fail with 500.
        JsonNode misfit = run("[]", inline("json-to-protobuf", "simple", "{}"), "{\"request\": {\"body\": {\"name\": 5, \"unknown\": 1}}}");
        // This payload carries the tags in the order z then a, and the printer keeps that order
        // unless sortingMapKeys is set, as in the next run.
        JsonNode toJson = run("[]", inline("protobuf-to-json", "confluent", "{\"omittingInsignificantWhitespace\": true, \"preservingProtoFieldNames\": true}"),
            "{\"response\": {\"bodyBase64\": \"AAAAAAEACgNhbm4QAxoGCgF6EgExGgYKAWESATI=\"}}");
        JsonNode sorted = run("[]", inline("protobuf-to-json", "simple", "{\"omittingInsignificantWhitespace\": true, \"sortingMapKeys\": true}"),
            "{\"response\": {\"bodyBase64\": \"CgNhbm4QAxoGCgF6EgExGgYKAWESATI=\"}}");

        assertEquals(ANN, simple.at("/request/bodyBase64").asText());
        assertEquals("application/x-protobuf", simple.at("/request/headers/Content-Type/0").asText());
        // ANN is 12 base64 characters ending in two pad signs, so 12 / 4 * 3 - 2 = 7 bytes.
        assertEquals("7", simple.at("/request/headers/Content-Length/0").asText());
        assertEquals(ANN_1, confluent.at("/request/bodyBase64").asText());
        assertEquals(500, misfit.at("/failure/status").asInt());
        assertEquals("INVALID_PROTOBUF_TRANSFORMATION", misfit.at("/failure/key").asText());
        assertEquals("{\"name\":\"ann\",\"age\":3,\"tags\":{\"z\":\"1\",\"a\":\"2\"}}", toJson.at("/response/body").asText());
        assertEquals("application/json", toJson.at("/response/headers/Content-Type/0").asText());
        assertEquals("{\"name\":\"ann\",\"age\":3,\"tags\":{\"a\":\"2\",\"z\":\"1\"}}", sorted.at("/response/body").asText());

        // A registry configuration with a null id, applied to a plain request body, fails as
        // unsupported for the publisher.
        JsonNode onPlainBody = run(REGISTRY, registry("json-to-protobuf", "null"), ann);
        assertEquals(500, onPlainBody.at("/failure/status").asInt());
        assertEquals("UNSUPPORTED_CONFIGURATION_FOR_PUBLISHER", onPlainBody.at("/failure/key").asText());
    }

    @Test
    void messagesAndRecordsTakeTheirSchemaFromTheRegistry() throws Exception {
        String json = quoted("{\"name\": \"ann\", \"age\": 3}");
        // The schema id is read from each message's schema.id attribute; 99 is not in the
        // registry, and json-to-protobuf on the subscribe side is refused outright.
        JsonNode messages = run(
            REGISTRY,
            registry("json-to-protobuf", "{\"origin\": \"attribute\", \"attributeName\": \"schema.id\"}"),
            """
            {"messages": {"publish": [{"attributes": {"schema.id": 7}, "content": %s}, {"attributes": {"schema.id": 99}, "content": %s}],
                          "subscribe": [{"content": %s}]}}""".formatted(json, json, json)
        );
        assertEquals(ANN_7, messages.at("/publish/0/message/contentBase64").asText());
        assertEquals("SCHEMA_NOT_FOUND", messages.at("/publish/1/interrupted/key").asText());
        assertEquals("UNSUPPORTED_CONFIGURATION_FOR_SUBSCRIBE", messages.at("/subscribe/0/interrupted/key").asText());

        JsonNode fromRequestHeader = run(
            REGISTRY,
            registry("json-to-protobuf", "{\"origin\": \"header\", \"headerName\": \"X-Schema-Id\"}"),
            "{\"messages\": {\"headers\": {\"X-Schema-Id\": \"7\"}, \"publish\": [{\"content\": " + json + "}]}}"
        );
        assertEquals(ANN_7, fromRequestHeader.at("/publish/0/message/contentBase64").asText());

        // The first fetched record, framed with schema 7, converts although the configured value
        // is 99; produce is refused for protobuf-to-json.
        JsonNode records = run(
            REGISTRY,
            registry("protobuf-to-json", "{\"origin\": \"inline\", \"value\": 99}"),
            """
            {"kafka": {"fetch": [{"topic": "users", "valueBase64": "%s"}, {"topic": "users", "valueBase64": "AAAAAGMACgNhbm4QAw=="}],
                       "produce": [{"topic": "users", "valueBase64": "%s"}]}}""".formatted(ANN_7, ANN_1)
        );
        // No json options are given here, so the output is pretty-printed.
        assertEquals("{\n  \"name\": \"ann\",\n  \"age\": 3\n}", records.at("/fetch/0/message/value").asText());
        assertEquals("UNSUPPORTED_FOR_MESSAGE_FORMAT", records.at("/fetch/1/interrupted/key").asText());
        assertEquals("UNSUPPORTED_FOR_MESSAGE_FORMAT", records.at("/produce/0/interrupted/key").asText());

        // a schema id header that is not a number, or missing, interrupts; a tombstone passes as it is
        String fromHeader = registry("protobuf-to-json", "{\"origin\": \"header\", \"headerName\": \"X-Schema-Id\"}");
        JsonNode notANumber = run(REGISTRY, fromHeader, "{\"messages\": {\"subscribe\": [{\"headers\": {\"X-Schema-Id\": \"abc\"}, \"contentBase64\": \"" + ANN_7 + "\"}]}}");
        assertEquals("INVALID_PROTOBUF_TRANSFORMATION", notANumber.at("/subscribe/0/interrupted/key").asText());
        // The fetched record has no value and comes out with a null value rather than interrupted.
        JsonNode headerless = run(REGISTRY, fromHeader, """
            {"kafka": {"fetch": [{"topic": "users", "headers": {"X-Schema-Id": "7"}}], "produce": [{"topic": "users", "valueBase64": "%s"}]}}""".formatted(ANN_7));
        assertTrue(headerless.at("/fetch/0/message/value").isNull());
        assertEquals("UNSUPPORTED_FOR_MESSAGE_FORMAT", headerless.at("/produce/0/interrupted/key").asText());
    }
}
