package com.mineza.policy.mcpacl.strategies;

import com.mineza.policy.mcpacl.McpAclPolicy;
import com.mineza.policy.mcpacl.configuration.McpAclPolicyConfiguration;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.modelcontextprotocol.spec.McpSchema;

/**
 * What the ACL does for one MCP method: check the request, and register what to do with the response.
 *
 * @param <Req> the class of the method's request params
 * @param <Res> the class of the method's response result
 */
public interface Strategy<Req, Res> {

    /**
     * Applies the ACL to the request.
     *
     * @return a result whose JSON-RPC response, when there is one, answers the request in place of the upstream
     */
    Result apply(McpAclPolicy mcpAclPolicy, HttpPlainExecutionContext ctx, McpAclPolicyConfiguration configuration, McpSchema.JSONRPCRequest request);

    /** The response the policy answers with; null to let the request through. */
    record Result(McpSchema.JSONRPCResponse jsonrpcResponse) {
        public static Result empty() {
            return new Result(null);
        }
    }

    /** The response that replaces the upstream's; null to leave the upstream's as it is. */
    record ActionOnResponseResult(McpSchema.JSONRPCResponse jsonrpcResponse) {
        public static ActionOnResponseResult empty() {
            return new ActionOnResponseResult(null);
        }

        /** The response to the request, carrying the given result. */
        public static ActionOnResponseResult updateWithResult(McpSchema.JSONRPCRequest request, McpSchema.Result result) {
            return new ActionOnResponseResult(new McpSchema.JSONRPCResponse(McpSchema.JSONRPC_VERSION, request.id(), result, null));
        }
    }
}
