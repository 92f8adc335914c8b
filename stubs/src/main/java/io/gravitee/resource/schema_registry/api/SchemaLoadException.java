// Stand-in for the gateway's schema registry failure: the registry could not be reached.
package io.gravitee.resource.schema_registry.api;

public class SchemaLoadException extends RuntimeException {

    public SchemaLoadException(String message) {
        super(message);
    }
}
