package com.mineza.common.mcp.utils;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;

/**
 * Reads MCP messages with the MCP SDK's own JSON mapping.
 */
public final class GraviteeCommonMcpUtils {

    /** Reads and writes MCP schema objects. */
    public static final McpJsonMapper mcpJsonMapper = McpJsonDefaults.getMapper();

    private GraviteeCommonMcpUtils() {}

    /**
     * The JSON-RPC request a client sent in this body; its {@code request()} is null when the body is not one.
     */
    public static McpClientRequest parseMcpClientRequest(String body) {
        try {
            return new McpClientRequest(
                McpSchema.deserializeJsonRpcMessage(mcpJsonMapper, body) instanceof McpSchema.JSONRPCRequest request ? request : null
            );
        } catch (IOException | IllegalArgumentException e) {
            return new McpClientRequest(null);
        }
    }

    public record McpClientRequest(McpSchema.JSONRPCRequest request) {}
}
