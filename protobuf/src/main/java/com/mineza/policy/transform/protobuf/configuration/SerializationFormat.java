/*
 * Lists the two serialization formats, each carrying the label Jackson writes for it, and maps a
 * label back to its constant.
 */
package com.mineza.policy.transform.protobuf.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum SerializationFormat {
    CONFLUENT("confluent"),
    SIMPLE("simple");

    /**
     * Map.of fails when the class loads if keys repeat, so the two labels must differ.
     */
    private static final Map<String, SerializationFormat> LABELS_MAP = Map.of(CONFLUENT.label, CONFLUENT, SIMPLE.label, SIMPLE);

    @JsonValue
    private final String label;

    public static SerializationFormat fromLabel(final String label) {
        // A null label returns null without touching the map, which would throw on a null key;
        // unknown labels also return null.
        if (label != null) {
            return LABELS_MAP.get(label);
        }
        return null;
    }
}
