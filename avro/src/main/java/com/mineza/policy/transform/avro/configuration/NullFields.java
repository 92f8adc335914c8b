package com.mineza.policy.transform.avro.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Whether null fields are kept in, or omitted from, the JSON that Avro data is turned into.
 */
@RequiredArgsConstructor
public enum NullFields {
    KEEP("keep"),
    OMIT("omit");

    /**
     * Serialized to JSON as the label, e.g. "keep".
     */
    @Getter
    @JsonValue
    private final String label;
}
