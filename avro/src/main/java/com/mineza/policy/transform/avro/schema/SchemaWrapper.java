/*
 * Pairs a schema id with its parsed Avro schema; Lombok generates getters for both final fields.
 */
package com.mineza.policy.transform.avro.schema;

import lombok.Getter;

import org.apache.avro.Schema;

@Getter
public class SchemaWrapper {

    private final int schemaId;

    private final Schema schema;

    public SchemaWrapper(int schemaId, Schema schema) {
        this.schemaId = schemaId;
        this.schema = schema;
    }
}
