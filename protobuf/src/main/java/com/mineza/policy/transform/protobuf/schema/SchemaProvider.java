/*
 * Looks up a Protobuf schema by numeric or string id, completing empty when there is none.
 */
package com.mineza.policy.transform.protobuf.schema;

import io.reactivex.rxjava3.core.Maybe;

public interface SchemaProvider {
    /**
     * Id that single-schema providers report for their schema.
     */
    int DEFAULT_SCHEMA_ID = 1;

    Maybe<SchemaWrapper> getSchema(Integer schemaId);

    Maybe<SchemaWrapper> getSchema(String schemaId);
}
