/*
 * Filters prompt listings on the way back: apply registers a response step through filterListing
 * and returns an empty result, so the request always reaches the upstream. In the response,
 * prompts whose name is not granted under PROMPTS_LIST are removed, and the body is rewritten only
 * when at least one was removed.
 */
package com.mineza.policy.mcpacl.strategies;

import com.mineza.policy.mcpacl.McpAclPolicy;
import com.mineza.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import com.mineza.policy.mcpacl.configuration.McpMethod;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.modelcontextprotocol.spec.McpSchema;

/**
 * Strategy to handle prompt listing: keeps the prompts an authorization grants, by name.
 */
public class PromptsListStrategy extends AbstractStrategy<McpSchema.Request, McpSchema.ListPromptsResult> {

    public PromptsListStrategy(Class<McpSchema.Request> requestClass, Class<McpSchema.ListPromptsResult> responseClass) {
        super(requestClass, responseClass);
    }

    @Override
    public Strategy.Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    ) {
        filterListing(mcpAclPolicy, ctx, configuration, request, McpMethod.PROMPTS_LIST, McpSchema.ListPromptsResult::prompts, McpSchema.Prompt::name);
        return Strategy.Result.empty();
    }
}
