/*
 * Chooses a schema provider from the protobuf section of the policy configuration. Each call to
 * get builds a new provider. For an inline location it builds an inline provider. For a registry
 * location it builds a registry provider backed by the resource named in the configuration, found
 * through the context's ResourceManager.
 */
package com.mineza.policy.transform.protobuf.schema;

import com.mineza.policy.transform.protobuf.configuration.ProtobufConfiguration;
import com.mineza.policy.transform.protobuf.configuration.ProtobufJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.protobuf.configuration.SchemaLocation;
import com.mineza.policy.transform.protobuf.exceptions.InvalidConfigurationException;

import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.resource.api.ResourceManager;
import io.gravitee.resource.schema_registry.api.SchemaRegistryResource;

public class SchemaProviderFactory {

    private final ProtobufConfiguration configuration;

    public SchemaProviderFactory(ProtobufJsonTransformPolicyConfiguration configuration) {
        this.configuration = configuration.getProtobuf();
    }

    public SchemaProvider get(BaseExecutionContext ctx) {
        SchemaLocation schemaLocation = configuration.getSchemaLocation();
        if (schemaLocation == SchemaLocation.INLINE) {
            return new InlineSchemaProvider(configuration);
        } else if (schemaLocation == SchemaLocation.REGISTRY) {
            // The resource is looked up on every call from the given context, not held by the
            // factory.
            ResourceManager resourceManager = ctx.getComponent(ResourceManager.class);
            SchemaRegistryResource<?> schemaRegistry = resourceManager.getResource(
                            configuration.getSchemaRegistry().getResourceName(),
                            SchemaRegistryResource.class);

            return new RegistrySchemaProvider(configuration, schemaRegistry);
        } else {
            // A null location also ends here, because neither equality check matches it.
            throw new InvalidConfigurationException("Invalid schema location '" + schemaLocation);
        }
    }
}
