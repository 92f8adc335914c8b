package com.mineza.policy.mcpacl.strategies;

import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;
import com.mineza.policy.mcpacl.McpAclPolicy;
import com.mineza.policy.mcpacl.action.Action;
import com.mineza.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import com.mineza.policy.mcpacl.configuration.McpMethod;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.modelcontextprotocol.spec.McpSchema;
import io.reactivex.rxjava3.core.Maybe;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * Base of the strategies: reads the request params and the response result into the method's classes.
 */
@Slf4j
public abstract class AbstractStrategy<Req, Res> implements Strategy<Req, Res> {

    protected final Class<Req> requestClass;
    protected final Class<Res> responseClass;

    protected AbstractStrategy(Class<Req> requestClass, Class<Res> responseClass) {
        this.requestClass = requestClass;
        this.responseClass = responseClass;
    }

    /**
     * Registers on the response a step that reads the JSON-RPC response's result as the response class and
     * applies the function to it; the body (and its length) is rewritten only when the function asks for it.
     */
    protected void addActionOnResponse(McpAclPolicy mcpAclPolicy, HttpPlainExecutionContext ctx, Function<Res, ActionOnResponseResult> function) {
        ctx.addActionOnResponse(
            mcpAclPolicy,
            c ->
                c
                    .response()
                    .onBody(body ->
                        body.flatMap(buffer -> {
                            McpSchema.JSONRPCMessage message;
                            try {
                                message = McpSchema.deserializeJsonRpcMessage(GraviteeCommonMcpUtils.mcpJsonMapper, buffer.toString());
                            } catch (IOException | IllegalArgumentException e) {
                                // a body that is not a JSON-RPC message goes to the client as the upstream sent it
                                return Maybe.just(buffer);
                            }
                            if (!(message instanceof McpSchema.JSONRPCResponse response) || response.result() == null) {
                                return Maybe.just(buffer);
                            }
                            var update = function.apply(GraviteeCommonMcpUtils.mcpJsonMapper.convertValue(response.result(), responseClass));
                            if (update.jsonrpcResponse() == null) {
                                return Maybe.just(buffer);
                            }
                            Buffer updated = Buffer.buffer(GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(update.jsonrpcResponse()));
                            c.response().headers().set("Content-Length", Integer.toString(updated.length()));
                            return Maybe.just(updated);
                        })
                    )
        );
    }

    /**
     * Lets the request through when an authorization grants the named primitive of the method; otherwise
     * answers the JSON-RPC error the MCP server gives for an unknown one.
     */
    protected Result authorize(
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request,
        McpMethod method,
        String name,
        McpSchema.JSONRPCResponse.JSONRPCError unknown
    ) {
        if (name != null && configuration.isAuthorized(Action.create(method, name), ctx)) {
            return Result.empty();
        }
        log.debug("{} on {} is not authorized", method.getMethodName(), name);
        return new Result(new McpSchema.JSONRPCResponse(McpSchema.JSONRPC_VERSION, request.id(), null, unknown));
    }

    /** The request's params, as the method's request class; with no params, one whose members are all null. */
    protected Req params(McpSchema.JSONRPCRequest request) {
        return GraviteeCommonMcpUtils.mcpJsonMapper.convertValue(request.params() == null ? Map.of() : request.params(), requestClass);
    }

    /**
     * Keeps in the listing of the response only the items that an authorization grants under their name, as
     * the tools listing does.
     */
    protected <T> void filterListing(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request,
        McpMethod method,
        Function<Res, List<T>> items,
        Function<T, String> name
    ) {
        addActionOnResponse(
            mcpAclPolicy,
            ctx,
            result -> {
                List<T> listed = result == null ? null : items.apply(result);
                if (listed == null || listed.isEmpty()) {
                    return ActionOnResponseResult.empty();
                }
                boolean hasChanged = listed.removeIf(item -> !configuration.isAuthorized(Action.create(method, name.apply(item)), ctx));
                return hasChanged ? ActionOnResponseResult.updateWithResult(request, (McpSchema.Result) result) : ActionOnResponseResult.empty();
            }
        );
    }
}
