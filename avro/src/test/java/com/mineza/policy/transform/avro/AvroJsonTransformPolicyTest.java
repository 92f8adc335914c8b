/*
 * Builds gateway scenarios as JSON text, each with one avro-json policy, its configuration,
 * resources and exchanges, runs them through GatewayStandIn.run and checks the returned JSON node
 * by node. Expected Avro payloads are rebuilt with avro() from the same user schema rather than
 * written out, so a change to that schema moves inputs and expectations together. The cases cover
 * json-to-avro and avro-to-json on request and response bodies, on published and subscribed
 * messages and on Kafka produce and fetch records. The schema is given inline or read from a
 * registry resource that holds it under id 7, and the failure keys for refused configurations and
 * registry faults are checked too.
 */
package com.mineza.policy.transform.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gateway.GatewayStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Base64;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.junit.jupiter.api.Test;

/** Runs avro-json through the gateway stand-in, on bodies, HTTP messages and Kafka records. */
class AvroJsonTransformPolicyTest {

    /**
     * Shared by quoted(), which turns text into a JSON string literal, and by the tree comparisons
     * that ignore field order and spacing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The email field is a union of null and string with a null default. That is why the wrapped
     * JSON form writes it as an object keyed by the branch name, and why the unwrapped cases may
     * leave it out.
     */
    static final String USER_SCHEMA = """
        {"type": "record", "name": "User", "namespace": "demo", "fields": [
          {"name": "name", "type": "string"}, {"name": "age", "type": "int"},
          {"name": "email", "type": ["null", "string"], "default": null}]}""";

    /** A registry holding the user schema under id 7. */
    static final String REGISTRY = """
        [{"name": "registry", "type": "schema-registry", "configuration": {"schemas": {"7": {"content": %s}}}}]
        """.formatted(quoted(USER_SCHEMA));

    /**
     * Embeds raw text, such as the schema, as a JSON string value inside the scenario templates.
     * The checked exception is wrapped because REGISTRY calls this from a static initializer,
     * which cannot throw checked exceptions.
     */
    static String quoted(String text) {
        try {
            return MAPPER.writeValueAsString(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Avro binary of a user, framed with a Confluent header when a schema id is given. */
    static String avro(String name, int age, String email, Integer confluentId) throws Exception {
        // The schema is parsed on each call so the writer below uses exactly the schema the policy
        // is configured with.
        Schema schema = new Schema.Parser().parse(USER_SCHEMA);
        GenericRecord user = new GenericData.Record(schema);
        user.put("name", name);
        user.put("age", age);
        user.put("email", email);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With an id, the bytes start with a zero magic byte and then the id as four big-endian
        // bytes (ByteBuffer's default order), so id 7 puts the prefix 0, 0, 0, 0, 7 before the
        // record. Without an id the output is the bare record, as the simple format expects.
        if (confluentId != null) {
            out.write(0);
            out.write(ByteBuffer.allocate(4).putInt(confluentId).array());
        }
        // The binary encoder buffers its output, so the flush below must run before toByteArray or
        // record bytes could be missing.
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        new GenericDatumWriter<GenericRecord>(schema).write(user, encoder);
        encoder.flush();
        // Base64 is how the scenario JSON carries binary payloads, in fields such as bodyBase64,
        // keyBase64 and valueBase64.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Resources and configuration are pasted in unquoted, so both must already be JSON text. The
     * exchanges are joined with commas into one array, and callers read element 0 of the returned
     * node.
     */
    static JsonNode run(String resources, String configuration, String... exchanges) throws Exception {
        return GatewayStandIn.run(
            """
            {"resources": %s, "policies": [{"id": "avro-json", "configuration": %s}], "exchanges": [%s]}
            """.formatted(resources, configuration, String.join(",", exchanges))
        );
    }

    /**
     * The extra text is appended after schemaDefinition without a separator, so a non-empty value
     * must begin with a comma, as every caller's does.
     */
    private static String inline(String conversion, String format, String more) {
        return """
            {"conversion": "%s", "serializationFormat": "%s", "schemaLocation": "inline", "schemaDefinition": %s %s}
            """.formatted(conversion, format, quoted(USER_SCHEMA), more);
    }

    /**
     * The body is inserted raw, so it is either a JSON string literal holding JSON text or a JSON
     * object; both shapes are used below.
     */
    private static String post(String body) {
        return "{\"request\": {\"method\": \"POST\", \"body\": " + body + "}}";
    }

    /**
     * Puts an Avro payload in the response for the avro-to-json cases, which convert on the way
     * back.
     */
    private static String backend(String bodyBase64) {
        return "{\"response\": {\"bodyBase64\": \"" + bodyBase64 + "\"}}";
    }

    @Test
    void bodiesWithAnInlineSchemaAreConvertedBothWays() throws Exception {
        // A JSON string literal whose text uses the wrapped encoding, with email given as an
        // object keyed by its union branch.
        String ann = "\"{\\\"name\\\": \\\"ann\\\", \\\"age\\\": 3, \\\"email\\\": {\\\"string\\\": \\\"a@b\\\"}}\"";
        // Without jsonEncoding the wrapped form is accepted, and the simple format writes the
        // record with no id header.
        JsonNode toAvro = run("[]", inline("json-to-avro", "simple", ""), post(ann)).get(0);
        // With an inline schema the confluent format still gets a header, and the expected bytes
        // show its id is 1. Unwrapped encoding lets the optional email be left out, so it is
        // written as null.
        JsonNode toConfluent = run("[]", inline("json-to-avro", "confluent", ", \"jsonEncoding\": \"unwrapped\""), post("{\"name\": \"ann\", \"age\": 3}")).get(0);
        JsonNode lenient = run("[]", inline("json-to-avro", "simple", ", \"jsonEncoding\": \"unwrapped\", \"unknownFields\": \"LENIENT\""),
            post("{\"name\": \"ann\", \"age\": 3, \"extra\": true}")).get(0);
        // The same body without LENIENT fails on the unknown extra field, with status 500 and
        // INVALID_AVRO_TRANSFORMATION.
        JsonNode strict = run("[]", inline("json-to-avro", "simple", ", \"jsonEncoding\": \"unwrapped\""), post("{\"name\": \"ann\", \"age\": 3, \"extra\": true}")).get(0);
        // A number where the schema wants a string, with age missing, fails under the same key.
        JsonNode misfit = run("[]", inline("json-to-avro", "simple", ""), post("{\"name\": 5}")).get(0);

        assertEquals(avro("ann", 3, "a@b", null), toAvro.at("/request/bodyBase64").asText());
        assertEquals("avro/binary", toAvro.at("/request/headers/Content-Type/0").asText());
        // Content-Length is checked against the decoded binary size, not the length of the base64
        // text.
        assertEquals(Integer.toString(Base64.getDecoder().decode(toAvro.at("/request/bodyBase64").asText()).length), toAvro.at("/request/headers/Content-Length/0").asText());
        assertEquals(avro("ann", 3, null, 1), toConfluent.at("/request/bodyBase64").asText());
        assertEquals(avro("ann", 3, null, null), lenient.at("/request/bodyBase64").asText());
        assertEquals(500, strict.at("/failure/status").asInt());
        assertEquals("INVALID_AVRO_TRANSFORMATION", strict.at("/failure/key").asText());
        assertEquals("INVALID_AVRO_TRANSFORMATION", misfit.at("/failure/key").asText());

        // The four cases differ only in format, encoding and null handling. Wrapped output keeps
        // the union branch name and unwrapped output gives the plain value. A null email is
        // written as null unless nullFields is omit, which drops the field.
        JsonNode wrapped = run("[]", inline("avro-to-json", "simple", ""), backend(avro("bob", 40, "b@c", null))).get(0);
        JsonNode plain = run("[]", inline("avro-to-json", "confluent", ", \"jsonEncoding\": \"unwrapped\""), backend(avro("bob", 40, "b@c", 1))).get(0);
        JsonNode keptNull = run("[]", inline("avro-to-json", "simple", ""), backend(avro("bob", 40, null, null))).get(0);
        JsonNode omitted = run("[]", inline("avro-to-json", "simple", ", \"nullFields\": \"omit\""), backend(avro("bob", 40, null, null))).get(0);
        assertEquals("{\"name\":\"bob\",\"age\":40,\"email\":{\"string\":\"b@c\"}}", wrapped.at("/response/body").asText());
        assertEquals("application/json", wrapped.at("/response/headers/Content-Type/0").asText());
        // Compared as trees, so field order and spacing do not affect this check, unlike the exact
        // string checks around it.
        assertEquals(MAPPER.readTree("{\"name\":\"bob\",\"age\":40,\"email\":\"b@c\"}"), MAPPER.readTree(plain.at("/response/body").asText()));
        assertEquals("{\"name\":\"bob\",\"age\":40,\"email\":null}", keptNull.at("/response/body").asText());
        assertEquals("{\"name\":\"bob\",\"age\":40}", omitted.at("/response/body").asText());

        // A registry configuration with no id location is refused on a plain request body, with
        // status 500 and UNSUPPORTED_CONFIGURATION_FOR_PUBLISHER.
        String registry = "{\"conversion\": \"json-to-avro\", \"serializationFormat\": \"confluent\", \"schemaLocation\": \"schema-registry\", \"resourceName\": \"registry\"}";
        JsonNode onPlainBody = run(REGISTRY, registry, post("{\"name\": \"ann\"}")).get(0);
        assertEquals(500, onPlainBody.at("/failure/status").asInt());
        assertEquals("UNSUPPORTED_CONFIGURATION_FOR_PUBLISHER", onPlainBody.at("/failure/key").asText());

        // Key mappings are refused in the request and response phases, with a 500 status and a
        // message naming that phase.
        JsonNode keyMapped = run("[]", inline("json-to-avro", "simple", ", \"keyMapping\": {\"schemaDefinition\": %s}".formatted(quoted(USER_SCHEMA))),
            post("{\"name\": \"ann\", \"age\": 3}")).get(0);
        assertEquals(500, keyMapped.at("/failure/status").asInt());
        assertEquals("Json to Avro transformation not supported on request/response phase for key mapping", keyMapped.at("/failure/message").asText());
    }

    @Test
    void confluentRecordsConvertWithTheInlineKeyAndValueMappings() throws Exception {
        // Key and value each get their own inline schema, here the same user schema, and both
        // framed payloads carry id 1.
        String mappings = ", \"keyMapping\": {\"schemaDefinition\": %s}, \"valueMapping\": {\"schemaDefinition\": %s}".formatted(quoted(USER_SCHEMA), quoted(USER_SCHEMA));
        JsonNode fetched = run("[]", inline("avro-to-json", "confluent", mappings), """
            {"kafka": {"fetch": [{"topic": "users", "keyBase64": "%s", "valueBase64": "%s"}]}}""".formatted(avro("key", 1, null, 1), avro("bob", 40, null, 1))).get(0);

        // No jsonEncoding is set, yet the null email shows as a bare null, because a null union
        // branch has no wrapper.
        assertEquals("{\"name\":\"key\",\"age\":1,\"email\":null}", fetched.at("/fetch/0/message/key").asText());
        assertEquals("{\"name\":\"bob\",\"age\":40,\"email\":null}", fetched.at("/fetch/0/message/value").asText());
    }

    /**
     * Points at the resource named registry in REGISTRY and fixes the confluent format. The extra
     * text is appended raw and starts with a comma when non-empty.
     */
    private static String registry(String conversion, String more) {
        return """
            {"conversion": "%s", "serializationFormat": "confluent", "schemaLocation": "schema-registry", "resourceName": "registry" %s}
            """.formatted(conversion, more);
    }

    @Test
    void messagesAndRecordsTakeTheirSchemaFromTheRegistry() throws Exception {
        // JSON text inside a string, as in the body cases. It has no email, so the cases below
        // either use unwrapped encoding or add an explicit null.
        String json = "\"{\\\"name\\\": \\\"ann\\\", \\\"age\\\": 3}\"";
        // The id is read from the X-Schema-Id header and written into the header of the output.
        // The subscribe side refuses json-to-avro with UNSUPPORTED_CONFIGURATION_FOR_SUBSCRIBE.
        JsonNode messages = run(
            REGISTRY,
            registry("json-to-avro", ", \"jsonEncoding\": \"unwrapped\", \"schemaIdLocation\": \"header\", \"schemaIdEntry\": \"X-Schema-Id\""),
            """
            {"messages": {"publish": [{"id": "m1", "headers": {"X-Schema-Id": "7"}, "content": %s}],
                          "subscribe": [{"id": "m2", "content": %s}]}}""".formatted(json, json)
        ).get(0);
        assertEquals(avro("ann", 3, null, 7), messages.at("/publish/0/message/contentBase64").asText());
        assertEquals("avro/binary", messages.at("/publish/0/message/headers/Content-Type/0").asText());
        assertEquals("UNSUPPORTED_CONFIGURATION_FOR_SUBSCRIBE", messages.at("/subscribe/0/interrupted/key").asText());

        // When the attribute holds a list, the first element is used: the expected bytes carry 7,
        // not 9.
        JsonNode fromAttribute = run(
            REGISTRY,
            registry("json-to-avro", ", \"jsonEncoding\": \"unwrapped\", \"schemaIdLocation\": \"attribute\", \"schemaIdEntry\": \"schema.id\""),
            "{\"messages\": {\"publish\": [{\"attributes\": {\"schema.id\": [\"7\", \"9\"]}, \"content\": " + json + "}]}}"
        ).get(0);
        assertEquals(avro("ann", 3, null, 7), fromAttribute.at("/publish/0/message/contentBase64").asText());

        // the key with its schema id from a header, the value from an expression over the record with an inline id
        String mapped = registry(
            "json-to-avro",
            """
            , "jsonEncoding": "unwrapped",
              "keyMapping": {"schemaSelector": {"schemaIdLocation": "header", "schemaIdEntry": "key-schema"}},
              "valueMapping": {"source": "{#message.recordHeaders['payload']}", "schemaSelector": {"schemaIdLocation": "inline", "schemaIdValue": 7}}"""
        );
        // The key takes its id from the key-schema record header. The value is built from the
        // payload header through the expression, so the record's own value is replaced, and its id
        // 7 is fixed in the configuration. The topic passes through, and the record gains an
        // avro/binary Content-Type header.
        JsonNode records = run(
            REGISTRY,
            mapped,
            """
            {"kafka": {"produce": [{"topic": "users", "partition": 2, "offset": 40, "key": "{\\"name\\": \\"key\\", \\"age\\": 1}",
                                    "headers": {"key-schema": "7", "payload": "{\\"name\\": \\"bob\\", \\"age\\": 40}"}, "value": "ignored"}]}}"""
        ).get(0);
        JsonNode record = records.at("/produce/0/message");
        assertEquals("users", record.get("topic").asText());
        assertEquals(avro("key", 1, null, 7), record.get("keyBase64").asText());
        assertEquals(avro("bob", 40, null, 7), record.get("valueBase64").asText());
        assertEquals("avro/binary", record.at("/headers/Content-Type").asText());

        // Without unwrapped encoding the produced value names email, so the replace adds an
        // explicit null. On the fetch side json-to-avro is interrupted with UNKNOWN_SERVER_ERROR.
        JsonNode produced = run(REGISTRY, registry("json-to-avro", ", \"schemaIdLocation\": \"inline\", \"schemaIdValue\": 7"),
            "{\"kafka\": {\"produce\": [{\"topic\": \"users\", \"value\": " + json.replace("3}", "3, \\\"email\\\": null}") + "}], \"fetch\": [{\"topic\": \"users\", \"value\": " + json + "}]}}").get(0);
        assertEquals(avro("ann", 3, null, 7), produced.at("/produce/0/message/valueBase64").asText());
        assertEquals("UNKNOWN_SERVER_ERROR", produced.at("/fetch/0/interrupted/key").asText());
    }

    @Test
    void registryFailuresAreClassifiedAndSkipDropsOnlyRecordFaultsOnSubscribe() throws Exception {
        String toJson = registry("avro-to-json", ", \"onError\": \"skip\"");
        // Id 99 is absent from the registry while id 7 is present, so the fetch list pairs a
        // failing record with a converting one. The produce record also carries id 99.
        String fetch = """
            {"kafka": {"fetch": [{"topic": "t", "offset": 1, "valueBase64": "%s"}, {"topic": "t", "offset": 2, "valueBase64": "%s"}],
                       "produce": [{"topic": "t", "valueBase64": "%s"}]}}
            """.formatted(avro("x", 1, null, 99), avro("bob", 40, null, 7), avro("x", 1, null, 99));
        // Skip drops the faulty fetched record and still converts the next one, but a produce
        // record with the same fault interrupts the exchange.
        JsonNode skipped = run(REGISTRY, toJson, fetch).get(0);
        assertTrue(skipped.at("/fetch/0/dropped").asBoolean());
        assertEquals("{\"name\":\"bob\",\"age\":40,\"email\":null}", skipped.at("/fetch/1/message/value").asText());
        // not on publish
        assertEquals("UNKNOWN_SERVER_ERROR", skipped.at("/produce/0/interrupted/key").asText());

        String messages = """
            {"messages": {"subscribe": [{"contentBase64": "%s"}, {"contentBase64": "%s"}]}}""".formatted(avro("x", 1, null, 99), avro("bob", 40, null, 7));
        // Without skip, the first message interrupts the subscription and only one result comes
        // back, so the second, valid message is never reached.
        JsonNode notFound = run(REGISTRY, registry("avro-to-json", ""), messages).get(0);
        assertEquals("SCHEMA_NOT_FOUND", notFound.at("/subscribe/0/interrupted/key").asText());
        assertEquals(1, notFound.get("subscribe").size());

        // A registry configured as unreachable yields SCHEMA_REGISTRY_UNAVAILABLE, and skip does
        // not drop the message.
        String unreachable = "[{\"name\": \"registry\", \"type\": \"schema-registry\", \"configuration\": {\"unreachable\": true}}]";
        JsonNode unavailable = run(unreachable, toJson, messages).get(0);
        assertEquals("SCHEMA_REGISTRY_UNAVAILABLE", unavailable.at("/subscribe/0/interrupted/key").asText());

        // a schema id that the configuration names is the deployment's fault: not skipped
        JsonNode configured = run(REGISTRY, registry("avro-to-json", ", \"onError\": \"skip\", \"schemaIdLocation\": \"inline\", \"schemaIdValue\": 99, \"serializationFormat\": \"confluent\""),
            messages).get(0);
        assertEquals("SCHEMA_NOT_FOUND", configured.at("/subscribe/0/interrupted/key").asText());
    }
}
