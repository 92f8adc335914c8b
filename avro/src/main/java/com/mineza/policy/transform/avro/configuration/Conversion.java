package com.mineza.policy.transform.avro.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The direction of the transformation.
 */
@RequiredArgsConstructor
public enum Conversion {
    AVRO_TO_JSON("avro-to-json", "application/json"),
    JSON_TO_AVRO("json-to-avro", "avro/binary");

    /**
     * Serialized to JSON as the label, e.g. "avro-to-json".
     */
    @Getter
    @JsonValue
    private final String label;

    /** The content type of what the conversion produces. */
    @Getter
    private final String contentType;
}
