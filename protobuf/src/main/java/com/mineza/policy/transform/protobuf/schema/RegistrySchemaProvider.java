/*
 * Fetches schemas by id from a schema registry resource and rebuilds each one as a ProtobufSchema.
 * The constructor only checks that the configuration is not inline and stores the resource as
 * given. Integer ids are turned into their decimal string and sent through the string lookup. That
 * lookup maps the registry entry's content, references, dependencies and subject into a
 * ProtobufSchema and wraps it with the parsed id.
 */
package com.mineza.policy.transform.protobuf.schema;

import com.mineza.policy.transform.protobuf.configuration.ProtobufConfiguration;
import com.mineza.policy.transform.protobuf.exceptions.InvalidConfigurationException;

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;
import io.gravitee.resource.schema_registry.api.SchemaRegistryResource;
import io.reactivex.rxjava3.core.Maybe;

public class RegistrySchemaProvider implements SchemaProvider {

    private final SchemaRegistryResource<?> registryResource;

    public RegistrySchemaProvider(
            ProtobufConfiguration configuration,
            SchemaRegistryResource schemaRegistryResource) {
        if (configuration.isInline()) {
            throw new InvalidConfigurationException("Expected schema registry location'");
        }

        this.registryResource = schemaRegistryResource;
    }

    @Override
    public Maybe<SchemaWrapper> getSchema(Integer schemaId) {
        // A null id gives an empty Maybe without calling the registry, so callers can fall back
        // with switchIfEmpty.
        return schemaId == null
                ? Maybe.empty()
                : getSchema(Integer.toString(schemaId));
    }

    @Override
    public Maybe<SchemaWrapper> getSchema(String schemaId) {
        // The string id must parse as an int. Integer.valueOf and parseInt run inside map, only
        // after the registry emits a schema, so an id like "abc" surfaces as a
        // NumberFormatException error in the Maybe. An empty registry result stays empty.
        return registryResource.getSchemaById(schemaId)
                .map(schema ->
                        new ProtobufSchema(schema.getContent(),
                                schema.getReferences()
                                        .stream()
                                        .map(reference ->
                                                new SchemaReference(
                                                        reference.getName(),
                                                        reference.getSubject(),
                                                        reference.getVersion())
                                        )
                                        .toList(),
                                schema.getDependencies(),
                                Integer.valueOf(schemaId),
                                schema.getSubject()))
                .map(protobufSchema -> new SchemaWrapper(Integer.parseInt(schemaId), protobufSchema));
    }

}
