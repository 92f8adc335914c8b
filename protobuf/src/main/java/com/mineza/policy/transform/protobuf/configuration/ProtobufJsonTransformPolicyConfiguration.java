/*
 * Carries the policy settings for a Protobuf–JSON conversion: a conversion choice, Protobuf
 * settings for the input and output sides, and JSON settings.
 */
package com.mineza.policy.transform.protobuf.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProtobufJsonTransformPolicyConfiguration implements PolicyConfiguration {

    private Conversion conversion;

    private ProtobufConfiguration protobufIn;

    private ProtobufConfiguration protobufOut;

    /**
     * The builder fills json with a default-built JSONConfiguration when none is given.
     */
    @Builder.Default
    private JSONConfiguration json = JSONConfiguration.builder().build();

    // Input configuration if set, otherwise the output one
    public ProtobufConfiguration getProtobuf() {
        // Yields null when neither side is set.
        return Optional.ofNullable(protobufIn).orElse(protobufOut);
    }
}
