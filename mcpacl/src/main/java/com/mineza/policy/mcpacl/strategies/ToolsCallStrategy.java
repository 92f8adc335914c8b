/*
 * Guards MCP tools/call requests: it takes the tool name from the request params and hands it to
 * the inherited authorize check for TOOLS_CALL, along with the JSON-RPC error to answer with when
 * no authorization grants that name.
 */
package com.mineza.policy.mcpacl.strategies;

import com.mineza.policy.mcpacl.McpAclPolicy;
import com.mineza.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import com.mineza.policy.mcpacl.configuration.McpMethod;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.modelcontextprotocol.spec.McpSchema;

/**
 * Strategy for tool calls: a tool that no authorization grants is answered as an unknown tool.
 */
public class ToolsCallStrategy extends AbstractStrategy<McpSchema.CallToolRequest, McpSchema.CallToolResult> {

    public ToolsCallStrategy(Class<McpSchema.CallToolRequest> requestClass, Class<McpSchema.CallToolResult> responseClass) {
        super(requestClass, responseClass);
    }

    @Override
    public Strategy.Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    ) {
        String name = params(request).name();
        // INVALID_PARAMS (-32602 in the tests) makes a refused tool read like one that does not
        // exist; a call with no params ends as "Unknown tool: null".
        return authorize(
            ctx,
            configuration,
            request,
            McpMethod.TOOLS_CALL,
            name,
            new McpSchema.JSONRPCResponse.JSONRPCError(McpSchema.ErrorCodes.INVALID_PARAMS, "Unknown tool: " + name, null)
        );
    }
}
