/*
 * Enforces MCP access rules on the request body. The body is decoded as UTF-8 and parsed as an MCP
 * client request, and its method name selects an McpMethod, whose strategy decides the outcome.
 * Bodies that are not MCP requests pass through unchanged, as do methods with no strategy. When
 * the strategy returns a JSON-RPC response, interrupt writes it as the reply and records its error
 * code as a metric. Otherwise the original buffer goes on.
 */
package com.mineza.policy.mcpacl;

import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;
import com.mineza.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import com.mineza.policy.mcpacl.configuration.McpMethod;
import com.mineza.policy.mcpacl.strategies.Strategy;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

/**
 * This policy verifies that the MCP call is allowed, based on the provided configuration.<br/>
 * The request body is parsed as an MCP request and the {@link Strategy} associated with its MCP method is applied.<br/>
 * Should the strategy return a JSON-RPC response, the request is interrupted and that response is sent back.<br/>
 * Requests that are not MCP requests, or whose MCP method has no strategy, are let through.<br/>
 * <p>
 * The policy acts on the request phase.
 * </p>
 */
@Slf4j
public class McpAclPolicy implements HttpPolicy {

    /**
     * Metric key that gets the JSON-RPC error code of an interrupting response, or 0 when that
     * response carries no error.
     */
    static final String RESPONSE_ERROR_CODE_METRIC = "long_mcp-proxy_response-error-code";

    McpAclPolicyConfiguration configuration;

    public McpAclPolicy(McpAclPolicyConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String id() {
        return "mcp-acl";
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        return ctx
            .request()
            .onBody(bodyMaybe ->
                bodyMaybe.flatMap(bodyBuffer -> {
                    var parseMcpRequest = GraviteeCommonMcpUtils.parseMcpClientRequest(bodyBuffer.toString(StandardCharsets.UTF_8));
                    if (parseMcpRequest.request() == null) {
                        log.debug("No MCP Request found in the body.");
                        return Maybe.just(bodyBuffer);
                    }
                    var request = parseMcpRequest.request();
                    // The lookup ignores case, so "TOOLS/LIST" also resolves to TOOLS_LIST; an
                    // unknown name yields null.
                    var mcpMethod = McpMethod.getByName(request.method());
                    if (mcpMethod == null || mcpMethod.getStrategy() == null) {
                        log.debug("No strategy found for MCP Method: {}", request.method());
                        return Maybe.just(bodyBuffer);
                    }
                    log.debug("Applying MCP Method Strategy: {}", mcpMethod.getMethodName());
                    // The strategy gets this policy, the context, the configuration and the parsed
                    // request; a null jsonrpcResponse in its result means the call is allowed.
                    Strategy.Result result = mcpMethod.getStrategy().apply(this, ctx, configuration, request);
                    if (null != result.jsonrpcResponse()) {
                        log.debug("MCP Request will be interrupted by the ACL Policy.");
                        try {
                            var jsonrpcResponseString = GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(result.jsonrpcResponse());
                            // Stays 0 when the interrupting response holds a result rather than an
                            // error.
                            int errorCode = 0;
                            var error = result.jsonrpcResponse().error();
                            if (error != null) {
                                errorCode = error.code();
                            }
                            return interrupt(ctx, errorCode, jsonrpcResponseString);
                        } catch (IOException e) {
                            log.error("Error while serializing the MCP Response for {}.", getClass().getSimpleName(), e);
                            // A serialization failure becomes an error signal on the body Maybe
                            // instead of letting the request through.
                            return Maybe.error(new RuntimeException(e));
                        }
                    }
                    log.debug("MCP Request is authorized by the ACL Policy.");
                    return Maybe.just(bodyBuffer);
                })
            );
    }

    private static Maybe<Buffer> interrupt(final HttpPlainExecutionContext ctx, final int errorCode, final String body) {
        Buffer payload = Buffer.buffer(body);
        // Status is 200 even for a denial, because the JSON-RPC error travels in the body.
        ctx.response().status(200);
        ctx.response().headers().set("Content-Type", "application/json");
        // The length is taken from the buffer built from body, not from the string.
        ctx.response().headers().set("Content-Length", Integer.toString(payload.length()));
        ctx.response().body(payload);
        ctx.metrics().putAdditionalMetric(
            RESPONSE_ERROR_CODE_METRIC,
            (long) errorCode);
        // Ends the body flow so the request is not forwarded; the response set above is what the
        // client receives.
        return ctx.interruptBody();
    }
}
