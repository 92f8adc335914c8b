/*
 * Lists where a schema id can be found, with the label Jackson writes for each, and maps a label
 * back to its constant.
 */
package com.mineza.policy.transform.protobuf.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum SchemaIdLocation {
    INLINE("inline"),
    HEADER("header"),
    ATTRIBUTE("attribute");

    /**
     * Map.of rejects duplicate keys when the class loads, so the labels must stay distinct.
     */
    private static final Map<String, SchemaIdLocation> LABELS_MAP = Map.of(
        INLINE.label, INLINE,
        HEADER.label, HEADER,
        ATTRIBUTE.label, ATTRIBUTE);

    @JsonValue
    private final String label;

    public static SchemaIdLocation fromLabel(final String label) {
        // Map.of maps throw on a null key, so null is checked first; an unknown label also gives
        // null.
        if (label != null) {
            return LABELS_MAP.get(label);
        }
        return null;
    }
}
