package com.mineza.policy.transform.avro.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * How JSON carries Avro data: Avro's own JSON with its datum wrap, or plain JSON.
 */
@RequiredArgsConstructor
public enum JsonEncoding {
    WRAPPED("wrapped"),
    UNWRAPPED("unwrapped");

    /**
     * Serialized to JSON as the label, e.g. "wrapped".
     */
    @Getter
    @JsonValue
    private final String label;
}
