/*
 * Enum of two serialization formats, each written to JSON as its lowercase label; fromLabel maps a
 * label back to its constant.
 */
package com.mineza.policy.transform.avro.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum SerializationFormat {
    CONFLUENT("confluent"),
    SIMPLE("simple");

    private static final Map<String, SerializationFormat> LABELS_MAP = Map.of(CONFLUENT.label, CONFLUENT, SIMPLE.label, SIMPLE);

    public static SerializationFormat fromLabel(String label) {
        // The null check matters because Map.of lookups throw on a null key; unknown labels return
        // null, and matching is case-sensitive.
        return label != null ? LABELS_MAP.get(label) : null;
    }

    @Getter
    @JsonValue
    private final String label;
}
