/*
 * Serves one schema, parsed once from the configuration's inline definition, no matter which id is
 * requested. The constructor rejects registry configurations and wraps any parse failure in
 * InvalidConfigurationException, so a bad definition fails when the provider is built, not on each
 * message. Both lookups return the same parsed schema tagged with the default id.
 */
package com.mineza.policy.transform.protobuf.schema;

import com.mineza.policy.transform.protobuf.configuration.ProtobufConfiguration;
import com.mineza.policy.transform.protobuf.exceptions.InvalidConfigurationException;

import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;
import io.reactivex.rxjava3.core.Maybe;

public class InlineSchemaProvider implements SchemaProvider {

    private final ProtobufSchema inlineSchema;

    public InlineSchemaProvider(ProtobufConfiguration configuration) {
        if (configuration.isRegistry()) {
            throw new InvalidConfigurationException("Expected inline schema location");
        }

        try {
            this.inlineSchema = new ProtobufSchema(
                    configuration.getInline().getSchemaDefinition()
            );
        } catch (Exception e) {
            throw new InvalidConfigurationException(String.format("Unable to parse the schema definition %s",e.getMessage()));
        }
    }

    @Override
    public Maybe<SchemaWrapper> getSchema(Integer schemaId) {
        // The requested id is ignored, so the Confluent header that JsonToProtobufTransform writes
        // from the wrapper always carries DEFAULT_SCHEMA_ID (1), not the caller's id.
        return Maybe.just(new SchemaWrapper(
                        SchemaProvider.DEFAULT_SCHEMA_ID,
                        inlineSchema
                )
        );
    }

    @Override
    public Maybe<SchemaWrapper> getSchema(String schemaId) {
        return Maybe.just(new SchemaWrapper(
                        SchemaProvider.DEFAULT_SCHEMA_ID,
                        inlineSchema
                )
        );
    }
}
