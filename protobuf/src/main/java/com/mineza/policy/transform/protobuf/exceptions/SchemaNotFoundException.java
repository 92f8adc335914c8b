/*
 * Unchecked exception reporting that no schema exists for a numeric id; raised when a provider
 * lookup comes back empty.
 */
package com.mineza.policy.transform.protobuf.exceptions;

public class SchemaNotFoundException extends RuntimeException {

    public SchemaNotFoundException(int id) {
        super(String.format("Schema '%s' not found", id));
    }
}
