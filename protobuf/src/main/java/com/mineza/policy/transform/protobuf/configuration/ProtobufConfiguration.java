/*
 * Where the Protobuf schema comes from (inline, with its definition and id, or a schema registry), the
 * serialization format, and whether the schema is normalized when message indexes are computed.
 */
package com.mineza.policy.transform.protobuf.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProtobufConfiguration {

    private SchemaLocation schemaLocation;

    private Inline inline;

    private SchemaRegistryConfiguration schemaRegistry;

    /**
     * The format of an inline schema; a registry location uses the registry's.
     */
    private SerializationFormat serializationFormat;

    /**
     * Whether map-entry messages are left out of the message indexes, as a normalized schema has them.
     */
    private boolean normalizeSchema;

    public boolean isInline() {
        return schemaLocation == SchemaLocation.INLINE;
    }

    public boolean isRegistry() {
        return schemaLocation == SchemaLocation.REGISTRY;
    }

    public SerializationFormat getSerializationFormat() {
        return isRegistry() && schemaRegistry != null ? schemaRegistry.getSerializationFormat() : serializationFormat;
    }

    /**
     * An inline schema: its definition, and its id as the policy resolves it (0 or less gives 1). Confluent
     * framing of inline output writes schema id 1 whatever this id is.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Inline {

        private String schemaDefinition;

        private int id;
    }
}
