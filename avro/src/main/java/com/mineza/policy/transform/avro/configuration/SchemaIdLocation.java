package com.mineza.policy.transform.avro.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Where the registry schema id of a payload is read: the configuration, a header or an attribute.
 */
@RequiredArgsConstructor
public enum SchemaIdLocation {
    INLINE("inline"),
    HEADER("header"),
    ATTRIBUTE("attribute");

    /**
     * Serialized to JSON as the label, e.g. "inline".
     */
    @Getter
    @JsonValue
    private final String label;
}
