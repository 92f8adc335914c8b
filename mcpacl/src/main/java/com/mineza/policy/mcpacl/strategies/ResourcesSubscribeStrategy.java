/*
 * Checks a resource subscription before it reaches the upstream: apply reads the params as a
 * SubscribeRequest and hands the URI to authorize under RESOURCES_SUBSCRIBE. A granted URI yields
 * an empty result and the request goes on; otherwise it is answered with a RESOURCE_NOT_FOUND
 * error carrying the URI. No response step is registered here.
 */
package com.mineza.policy.mcpacl.strategies;

import com.mineza.policy.mcpacl.McpAclPolicy;
import com.mineza.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import com.mineza.policy.mcpacl.configuration.McpMethod;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Collections;

/**
 * Strategy for resource subscriptions: a resource that no authorization grants, by URI, is answered as not found.
 */
public class ResourcesSubscribeStrategy extends AbstractStrategy<McpSchema.SubscribeRequest, Object> {

    public ResourcesSubscribeStrategy(Class<McpSchema.SubscribeRequest> requestClass, Class<Object> responseClass) {
        super(requestClass, responseClass);
    }

    @Override
    public Strategy.Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    ) {
        String name = params(request).uri();
        return authorize(
            ctx,
            configuration,
            request,
            McpMethod.RESOURCES_SUBSCRIBE,
            name,
            new McpSchema.JSONRPCResponse.JSONRPCError(McpSchema.ErrorCodes.RESOURCE_NOT_FOUND, "Resource not found", Collections.singletonMap("uri", name))
        );
    }
}
