/*
 * Unchecked exception whose message names the header or attribute entry that was expected to hold
 * a schema id.
 */
package com.mineza.policy.transform.protobuf.exceptions;

public class SchemaIdNotFoundException extends RuntimeException {

    public SchemaIdNotFoundException(String entry) {
        super(
            String.format(
                    "SchemaID not found: '%s' entry missing in headers or attributes", entry
                )
            );
    }
}
