package com.mineza.policy.transform.avro.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * What a failed message transformation does: interrupt the flow, or drop the message where the policy allows it.
 */
@RequiredArgsConstructor
public enum OnError {
    INTERRUPT("interrupt"),
    SKIP("skip");

    /**
     * Serialized to JSON as the label, e.g. "interrupt".
     */
    @Getter
    @JsonValue
    private final String label;
}
