/*
 * Unchecked exception whose message quotes the numeric schema id that was not found.
 */
package com.mineza.policy.transform.avro.exceptions;

public class SchemaNotFoundException extends RuntimeException {

    public SchemaNotFoundException(int schemaId) {
        super(String.format("Schema '%s' not found", schemaId));
    }
}
