// Stand-in for the gateway's schema registry resource: schemas looked up by id.
package io.gravitee.resource.schema_registry.api;

import io.reactivex.rxjava3.core.Maybe;

public interface SchemaRegistryResource<C> {
    /** The schema of that id; empty when the registry has none; a SchemaLoadException when it can't be reached. */
    Maybe<Schema> getSchemaById(String id);
}
