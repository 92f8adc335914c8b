/*
 * Checks a prompt read before it reaches the upstream: apply reads the params as a
 * GetPromptRequest and hands the prompt name to authorize under PROMPTS_GET. A granted name yields
 * an empty result and the request goes on; otherwise the request is answered at once with an
 * INVALID_PARAMS error naming the prompt, matching an unknown prompt.
 */
package com.mineza.policy.mcpacl.strategies;

import com.mineza.policy.mcpacl.McpAclPolicy;
import com.mineza.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import com.mineza.policy.mcpacl.configuration.McpMethod;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.modelcontextprotocol.spec.McpSchema;

/**
 * Strategy for prompt reads: a prompt that no authorization grants is answered as an unknown prompt.
 */
public class PromptsGetStrategy extends AbstractStrategy<McpSchema.GetPromptRequest, McpSchema.GetPromptResult> {

    public PromptsGetStrategy(Class<McpSchema.GetPromptRequest> requestClass, Class<McpSchema.GetPromptResult> responseClass) {
        super(requestClass, responseClass);
    }

    @Override
    public Strategy.Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    ) {
        // With no params the name is null, and authorize refuses a null name.
        String name = params(request).name();
        return authorize(
            ctx,
            configuration,
            request,
            McpMethod.PROMPTS_GET,
            name,
            new McpSchema.JSONRPCResponse.JSONRPCError(McpSchema.ErrorCodes.INVALID_PARAMS, "Unknown prompt: " + name, null)
        );
    }
}
