/*
 * Unchecked exception built only through two factories, since its constructor is private: one
 * names a missing entry, the other a missing inline id.
 */
package com.mineza.policy.transform.avro.exceptions;

public class SchemaIdNotFoundException extends RuntimeException {

    private SchemaIdNotFoundException(String message) {
        super(message);
    }

    /**
     * The entry is quoted as given; a null entry prints as 'null'.
     */
    public static SchemaIdNotFoundException missingEntry(String entry) {
        return new SchemaIdNotFoundException(
            String.format("SchemaID not found: '%s' entry missing in headers or attributes", entry)
        );
    }

    public static SchemaIdNotFoundException missingInlineValue() {
        return new SchemaIdNotFoundException(
            "SchemaID not found: schema ID location is 'inline' but no schema ID is configured"
        );
    }
}
