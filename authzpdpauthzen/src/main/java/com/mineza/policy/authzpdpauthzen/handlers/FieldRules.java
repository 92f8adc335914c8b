package com.mineza.policy.authzpdpauthzen.handlers;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Shared request-body field rules: a missing or JSON-null required field and a wrong type
 * are distinct failures, and every InvalidBodyException carries the offending field path.
 */
final class FieldRules {

    private FieldRules() {}

    /** A required string field. */
    static String requireString(Object value, String path) throws InvalidBodyException {
        // Null is tested before type, so JSON null and absence both give "missing required field",
        // never "must be a string".
        if (value == null) {
            throw new InvalidBodyException("missing required field: " + path);
        }
        if (value instanceof String s) {
            return s;
        }
        throw invalid(path, "must be a string");
    }

    /** A required string type field; blank types are rejected as well. */
    static String requireType(Object value, String path) throws InvalidBodyException {
        String type = requireString(value, path);
        // Blank covers empty and whitespace-only values, e.g. " ".
        if (type.isBlank()) {
            throw invalid(path, "must not be blank");
        }
        return type;
    }

    /** An optional object field; a missing (null) value reads as an empty map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> optionalObject(Object value, String path) throws InvalidBodyException {
        if (value == null) {
            // Map.of() is immutable, so callers that modify the result must copy it first.
            return Map.of();
        }
        if (value instanceof JsonObject jo) {
            // This returns the object's backing map, so writes to it change the request body.
            return jo.getMap();
        }
        if (value instanceof Map<?, ?> m) {
            // The cast is unchecked: the keys are not verified to be strings.
            return (Map<String, Object>) m;
        }
        throw invalid(path, "must be an object");
    }

    /** The formatting of invalid-field errors. */
    static InvalidBodyException invalid(String path, String problem) {
        return new InvalidBodyException("invalid field: " + path + " " + problem);
    }
}
