/*
 * Filters resource template listings on the way back: apply registers a response step through
 * filterListing and returns an empty result, so the request always reaches the upstream. Templates
 * whose URI template is not granted under RESOURCES_TEMPLATES_LIST are removed, and the body is
 * rewritten only when one was removed.
 */
package com.mineza.policy.mcpacl.strategies;

import com.mineza.policy.mcpacl.McpAclPolicy;
import com.mineza.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import com.mineza.policy.mcpacl.configuration.McpMethod;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.modelcontextprotocol.spec.McpSchema;

/**
 * Strategy to handle resource template listing: keeps the templates an authorization grants, by URI template.
 */
public class ResourcesTemplatesListStrategy extends AbstractStrategy<McpSchema.Request, McpSchema.ListResourceTemplatesResult> {

    public ResourcesTemplatesListStrategy(Class<McpSchema.Request> requestClass, Class<McpSchema.ListResourceTemplatesResult> responseClass) {
        super(requestClass, responseClass);
    }

    @Override
    public Strategy.Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    ) {
        filterListing(mcpAclPolicy, ctx, configuration, request, McpMethod.RESOURCES_TEMPLATES_LIST, McpSchema.ListResourceTemplatesResult::resourceTemplates, McpSchema.ResourceTemplate::uriTemplate);
        return Strategy.Result.empty();
    }
}
