/*
 * Defines a buffer-to-buffer conversion keyed by schema id and target. The implementation is
 * chosen from the configured conversion direction, and the given schema provider is passed
 * straight through to it.
 */
package com.mineza.policy.transform.avro.transform;

import com.mineza.policy.transform.avro.configuration.AvroJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.avro.configuration.Target;
import com.mineza.policy.transform.avro.schema.SchemaProvider;

import io.gravitee.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Single;

public interface Transform {
    Single<Buffer> transform(Buffer input, int schemaId, Target target);

    static Transform fromConversion(AvroJsonTransformPolicyConfiguration configuration) {
        // Builds the transform with a null schema provider.
        return fromConversion(configuration, null);
    }

    static Transform fromConversion(AvroJsonTransformPolicyConfiguration configuration, SchemaProvider schemaProvider) {
        return switch (configuration.getConversion()) {
            case AVRO_TO_JSON -> new AvroToJsonTransform(configuration, schemaProvider);
            case JSON_TO_AVRO -> new JsonToAvroTransform(configuration, schemaProvider);
            // Catches any conversion value other than the two handled ones and fails at
            // construction time.
            default -> throw new UnsupportedOperationException("Conversion not supported " + configuration.getConversion());
        };
    }
}
