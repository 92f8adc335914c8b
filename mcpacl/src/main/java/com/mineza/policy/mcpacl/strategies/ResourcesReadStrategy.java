/*
 * Checks a resource read before it reaches the upstream: apply reads the params as a
 * ReadResourceRequest and hands the resource URI to authorize under RESOURCES_READ. A granted URI
 * yields an empty result and the request goes on; otherwise the request is answered at once with a
 * RESOURCE_NOT_FOUND error whose data carries the URI.
 */
package com.mineza.policy.mcpacl.strategies;

import com.mineza.policy.mcpacl.McpAclPolicy;
import com.mineza.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import com.mineza.policy.mcpacl.configuration.McpMethod;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Collections;

/**
 * Strategy for resource reads: a resource that no authorization grants, by URI, is answered as not found.
 */
public class ResourcesReadStrategy extends AbstractStrategy<McpSchema.ReadResourceRequest, McpSchema.ReadResourceResult> {

    public ResourcesReadStrategy(Class<McpSchema.ReadResourceRequest> requestClass, Class<McpSchema.ReadResourceResult> responseClass) {
        super(requestClass, responseClass);
    }

    @Override
    public Strategy.Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    ) {
        // With no params the URI is null, and authorize refuses a null name.
        String name = params(request).uri();
        return authorize(
            ctx,
            configuration,
            request,
            McpMethod.RESOURCES_READ,
            name,
            new McpSchema.JSONRPCResponse.JSONRPCError(McpSchema.ErrorCodes.RESOURCE_NOT_FOUND, "Resource not found", Collections.singletonMap("uri", name))
        );
    }
}
