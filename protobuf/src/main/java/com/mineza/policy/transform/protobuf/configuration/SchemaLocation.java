/*
 * Lists where a schema comes from, inline or a schema registry, with the label Jackson writes for
 * each and a lookup from label back to constant.
 */
package com.mineza.policy.transform.protobuf.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum SchemaLocation {
    INLINE("inline"),
    REGISTRY("schema-registry");

    /**
     * Keyed by label, so REGISTRY is found under "schema-registry", not under its constant name.
     */
    private static final Map<String, SchemaLocation> LABELS_MAP = Map.of(INLINE.label, INLINE, REGISTRY.label, REGISTRY);

    @JsonValue
    private final String label;

    public static SchemaLocation fromLabel(final String label) {
        // Null is checked first because Map.of maps throw on a null key; an unknown label gives
        // null.
        if (label != null) {
            return LABELS_MAP.get(label);
        }
        return null;
    }
}
