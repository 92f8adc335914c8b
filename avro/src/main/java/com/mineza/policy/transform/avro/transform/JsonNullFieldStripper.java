/*
 * Parses the JSON text into a Jackson tree through one shared ObjectMapper. Null-valued object
 * fields are removed in place, depth-first, and the tree is then serialised again.
 */
package com.mineza.policy.transform.avro.transform;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.policy.transform.avro.exceptions.SerializationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Recursively removes fields whose value is a JSON {@code null} from an
 * already-encoded JSON String, leaving every other value untouched. Used to
 * honour the {@code NullFields.OMIT} serialization policy after Avro
 * deserialization.
 */
final class JsonNullFieldStripper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static final JsonNullFieldStripper INSTANCE = new JsonNullFieldStripper();

    private JsonNullFieldStripper() {}

    /**
     * Malformed input comes back as a SerializationException. Output is compact, so the input's
     * whitespace is not kept, and a top-level scalar or null is returned unchanged in value.
     */
    String strip(String json) {
        try {
            JsonNode root = MAPPER.readTree(json);
            stripInPlace(root);
            return MAPPER.writeValueAsString(root);
        } catch (JsonProcessingException e) {
            throw new SerializationException("Error stripping null fields from JSON", e);
        }
    }

    private static void stripInPlace(JsonNode node) {
        if (node instanceof ObjectNode object) {
            // Names are collected first and removed afterwards, because removing them while
            // iterating fieldNames could break that iteration.
            List<String> nullFields = new ArrayList<>();
            Iterator<String> names = object.fieldNames();
            while (names.hasNext()) {
                String name = names.next();
                if (object.get(name).isNull()) {
                    nullFields.add(name);
                }
            }
            nullFields.forEach(object::remove);
            // Recursion runs after removal, so only surviving children are visited. A child object
            // left empty is kept: {"a":null,"b":{"c":null}} becomes {"b":{}}.
            object.fields().forEachRemaining(entry -> stripInPlace(entry.getValue()));
        } else if (node instanceof ArrayNode array) {
            // Array elements that are null stay in place; only objects inside arrays are stripped.
            // For example, [null,{"x":null}] becomes [null,{}].
            array.forEach(JsonNullFieldStripper::stripInPlace);
        }
    }
}
