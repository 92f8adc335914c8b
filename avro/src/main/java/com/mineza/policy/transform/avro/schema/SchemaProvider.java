package com.mineza.policy.transform.avro.schema;

import com.mineza.policy.transform.avro.configuration.Target;

import io.reactivex.rxjava3.core.Maybe;

public interface SchemaProvider {

    /**
     * Some schema providers does not have a notion of versions (e.g. inline)
     */
    int DEFAULT_SCHEMA_ID = 1;

    /**
     * Default method to get the schema of a record
     * @param recordSchemaId The record schema id.
     * @return The schema, or an empty Maybe if none is found
     */
    Maybe<SchemaWrapper> getSchema(Integer recordSchemaId);

    /**
     * Default method to get the schema of a record
     *
     * @param recordSchemaId The record schema id.
     * @return The schema, or an empty Maybe if none is found
     */
    Maybe<SchemaWrapper> getSchema(String recordSchemaId);
    /**
     * Resolves the schema for a record key or value. Providers may ignore the target.
     */
    Maybe<SchemaWrapper> getSchemaByTarget(Integer recordSchemaId, Target target);
}
