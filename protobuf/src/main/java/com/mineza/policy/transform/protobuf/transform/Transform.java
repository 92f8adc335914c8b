/*
 * Contract for converting a body buffer with a schema id, plus static selection of the
 * implementation from the configured conversion direction.
 */
package com.mineza.policy.transform.protobuf.transform;

import com.mineza.policy.transform.protobuf.configuration.ProtobufJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.protobuf.schema.SchemaProvider;

import io.gravitee.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Single;

public interface Transform {
    Single<Buffer> transform(Buffer input, int schemaId);

    /**
     * Builds a transform with no schema provider.
     */
    static Transform fromConversion(ProtobufJsonTransformPolicyConfiguration configuration) {
        return fromConversion(configuration, null);
    }

    static Transform fromConversion(
            ProtobufJsonTransformPolicyConfiguration configuration,
            SchemaProvider schemaProvider) {
        // Each call returns a new transform; a conversion outside the two handled cases throws
        // UnsupportedOperationException.
        switch (configuration.getConversion()) {
            case PROTOBUF_TO_JSON -> {
                return new ProtobufToJsonTransform(configuration, schemaProvider);
            }
            case JSON_TO_PROTOBUF -> {
                return new JsonToProtobufTransform(configuration, schemaProvider);
            }
            default ->
                throw new UnsupportedOperationException("Conversion not supported " +
                        configuration.getConversion());
        }
    }
}
