/*
 * Supplies the Transform used for each execution. Inline configurations build their transform
 * eagerly in the constructor. Registry configurations build it lazily on the first get, because
 * the registry resource comes from the execution context's ResourceManager. That transform is then
 * cached and reused by later calls.
 */
package com.mineza.policy.transform.avro.transform;

import com.mineza.policy.transform.avro.configuration.AvroJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.avro.configuration.SchemaLocation;
import com.mineza.policy.transform.avro.exceptions.InvalidConfigurationException;
import com.mineza.policy.transform.avro.schema.InlineSchemaProvider;
import com.mineza.policy.transform.avro.schema.RegistrySchemaProvider;
import com.mineza.policy.transform.avro.schema.SchemaProvider;

import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.resource.api.ResourceManager;
import io.gravitee.resource.schema_registry.api.SchemaRegistryResource;

public class TransformFactory {

    private final AvroJsonTransformPolicyConfiguration configuration;

    private final Transform inlineTransform;

    /**
     * Volatile, so threads reading it without the lock see a transform fully built inside the
     * synchronized initialiser.
     */
    private volatile Transform registryTransform;

    public TransformFactory(AvroJsonTransformPolicyConfiguration configuration) {
        this.configuration = configuration;
        // Other locations build nothing here; any invalid location is reported only on the first
        // get.
        if (configuration.getSchemaLocation() == SchemaLocation.INLINE) {
            SchemaProvider schemaProvider = new InlineSchemaProvider(configuration);
            this.inlineTransform = Transform.fromConversion(configuration, schemaProvider);
        } else {
            this.inlineTransform = null;
        }
    }

    public Transform get(BaseExecutionContext ctx) {
        if (inlineTransform != null) {
            return inlineTransform;
        }
        // Reads the volatile field once into a local, so the check and the return use the same
        // value.
        Transform transform = registryTransform;
        if (transform != null) {
            return transform;
        }
        return initRegistryTransform(ctx);
    }

    private synchronized Transform initRegistryTransform(BaseExecutionContext ctx) {
        // Second check under the lock: another thread may have finished initialising while this
        // one waited.
        if (registryTransform != null) {
            return registryTransform;
        }
        if (configuration.getSchemaLocation() != SchemaLocation.REGISTRY) {
            throw new InvalidConfigurationException("Invalid schema location '" + configuration.getSchemaLocation() + "'");
        }
        ResourceManager resourceManager = ctx.getComponent(ResourceManager.class);
        SchemaRegistryResource<?> schemaRegistryResource = resourceManager.getResource(
            configuration.getResourceName(),
            SchemaRegistryResource.class
        );
        // Nothing is cached on this or the location failure, so each later get retries the lookup.
        if (schemaRegistryResource == null) {
            throw new InvalidConfigurationException("Schema registry resource '" + configuration.getResourceName() + "' not found");
        }
        SchemaProvider schemaProvider = new RegistrySchemaProvider(configuration, schemaRegistryResource);
        // Published only after the provider and transform are fully built.
        registryTransform = Transform.fromConversion(configuration, schemaProvider);
        return registryTransform;
    }
}
