/*
 * Pairs a parsed Protobuf schema with the id that transforms write into the Confluent header;
 * Lombok generates the getters.
 */
package com.mineza.policy.transform.protobuf.schema;

import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;

import lombok.Getter;

@Getter
public class SchemaWrapper {
    private final int schemaId;
    private final ProtobufSchema schema;

    public SchemaWrapper(int schemaId, ProtobufSchema schema) {
        this.schemaId = schemaId;
        this.schema = schema;
    }

}
