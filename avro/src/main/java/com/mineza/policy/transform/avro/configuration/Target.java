/*
 * Enum choosing the key or value as target, written to JSON as its label and found again through
 * fromLabel.
 */
package com.mineza.policy.transform.avro.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum Target {
    KEY("key"),
    VALUE("value");

    private static final Map<String, Target> LABELS_MAP = Map.of(KEY.label, KEY, VALUE.label, VALUE);

    public static Target fromLabel(String label) {
        // Null and unmatched labels return null; without the null check, the Map.of lookup would
        // throw.
        return label != null ? LABELS_MAP.get(label) : null;
    }

    @Getter
    @JsonValue
    private final String label;
}
