/*
 * Builds a transform for a request context by resolving a schema provider through
 * SchemaProviderFactory and pairing it with the configured conversion.
 */
package com.mineza.policy.transform.protobuf.transform;

import com.mineza.policy.transform.protobuf.configuration.ProtobufJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.protobuf.schema.SchemaProviderFactory;

import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;

public class TransformFactory {

    private final ProtobufJsonTransformPolicyConfiguration configuration;

    public TransformFactory(ProtobufJsonTransformPolicyConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * A new provider factory, provider and transform are created on every call, so a registry
     * resource is looked up per context, and configuration errors surface here as
     * InvalidConfigurationException.
     */
    public Transform get(BaseExecutionContext ctx) {
        SchemaProviderFactory schemaProviderFactory =
                new SchemaProviderFactory(configuration);
        return Transform.fromConversion(configuration, schemaProviderFactory.get(ctx));
    }

}
