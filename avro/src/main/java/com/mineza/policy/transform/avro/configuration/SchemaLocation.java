package com.mineza.policy.transform.avro.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Where the schema comes from: the configuration, or a schema registry resource.
 */
@RequiredArgsConstructor
public enum SchemaLocation {
    INLINE("inline"),
    REGISTRY("schema-registry");

    /**
     * Serialized to JSON as the label, e.g. "inline".
     */
    @Getter
    @JsonValue
    private final String label;
}
