/*
 * Lists the two directions of conversion, each with the label Jackson writes for it and the content type of
 * what it produces.
 */
package com.mineza.policy.transform.protobuf.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum Conversion {
    PROTOBUF_TO_JSON("protobuf-to-json", "application/json"),
    JSON_TO_PROTOBUF("json-to-protobuf", "application/x-protobuf");

    @JsonValue
    private final String label;

    private final String contentType;
}
