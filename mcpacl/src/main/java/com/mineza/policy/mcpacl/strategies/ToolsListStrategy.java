package com.mineza.policy.mcpacl.strategies;

import com.mineza.policy.mcpacl.McpAclPolicy;
import com.mineza.policy.mcpacl.action.Action;
import com.mineza.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import com.mineza.policy.mcpacl.configuration.McpMethod;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.modelcontextprotocol.spec.McpSchema;

import lombok.extern.slf4j.Slf4j;

/**
 * Strategy to handle tool listing for the MCP ACL policy.
 * It filters the list of tools based on the ACL configuration.
 */
@Slf4j
public class ToolsListStrategy extends AbstractStrategy<McpSchema.Request, McpSchema.ListToolsResult> {

    public ToolsListStrategy(
        Class<McpSchema.Request> requestClass,
        Class<McpSchema.ListToolsResult> responseClass
    ) {
        super(requestClass, responseClass);
    }

    @Override
    public Strategy.Result apply(
            McpAclPolicy mcpAclPolicy,
            HttpPlainExecutionContext ctx,
            McpAclPolicyConfiguration configuration,
            McpSchema.JSONRPCRequest request
    ) {

        // Filtering happens on the response, not the request. This call only registers the
        // callback, so the request itself passes through untouched.
        this.addActionOnResponse(
            mcpAclPolicy,
            ctx,
            (McpSchema.ListToolsResult listToolsResult) -> {
                // Ensure the response is not null and contains tools.
                if (listToolsResult == null || listToolsResult.tools() == null || listToolsResult.tools().isEmpty()) {
                    log.debug("No tools found in the response.");
                    return Strategy.ActionOnResponseResult.empty();
                }

                // Filter tools based on the ACL configuration.
                final boolean hasChanged = listToolsResult
                        .tools()
                        .removeIf(tool -> {
                            // Each tool is checked as a TOOLS_LIST action keyed by its name.
                            // removeIf edits the response list in place, so that list must support
                            // removal.
                            final Action action = Action.create(McpMethod.TOOLS_LIST, tool.name());
                            return !configuration.isAuthorized(action, ctx);
                        });

                // If no changes were made, return an empty result.
                if (!hasChanged) {
                    log.debug("No tools have been removed from the response.");
                    // An empty result leaves the response as it was, so an unfiltered list is not
                    // rewritten.
                    return Strategy.ActionOnResponseResult.empty();
                }

                // If changes were made, update the result with the filtered list of tools.
                log.debug("Some tools have been removed from the response.");
                return Strategy.ActionOnResponseResult.updateWithResult(request, listToolsResult);
            }
        );

        // Nothing on the request needs changing here.
        return Strategy.Result.empty();
    }
}
