/*
 * Filters resource listings on the way back: apply registers a response step through filterListing
 * and returns an empty result, so the request always reaches the upstream. In the response,
 * resources whose URI is not granted under RESOURCES_LIST are removed, and the body is rewritten
 * only when at least one was removed.
 */
package com.mineza.policy.mcpacl.strategies;

import com.mineza.policy.mcpacl.McpAclPolicy;
import com.mineza.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import com.mineza.policy.mcpacl.configuration.McpMethod;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.modelcontextprotocol.spec.McpSchema;

/**
 * Strategy to handle resource listing: keeps the resources an authorization grants, by URI.
 */
public class ResourcesListStrategy extends AbstractStrategy<McpSchema.Request, McpSchema.ListResourcesResult> {

    public ResourcesListStrategy(Class<McpSchema.Request> requestClass, Class<McpSchema.ListResourcesResult> responseClass) {
        super(requestClass, responseClass);
    }

    @Override
    public Strategy.Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    ) {
        filterListing(mcpAclPolicy, ctx, configuration, request, McpMethod.RESOURCES_LIST, McpSchema.ListResourcesResult::resources, McpSchema.Resource::uri);
        return Strategy.Result.empty();
    }
}
