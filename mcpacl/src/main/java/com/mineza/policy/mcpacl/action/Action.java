package com.mineza.policy.mcpacl.action;

import com.mineza.policy.mcpacl.configuration.McpMethod;

import java.util.Objects;

/**
 * Representation of an action on a MCP resource.
 * Can be an action on a primitives associated to an {@link McpMethod}
 *
 * @param mcpMethod {@link McpMethod}
 * @param name      the name of the MCP Primitive
 */
public record Action(McpMethod mcpMethod, String name) {
    /**
     * Constructor to enforce validation
     *
     * @throws NullPointerException should any of the arguments be {@code null}
     */
    public Action {
        // Both fields are checked here, so every Action reaching a filter has a method and a name.
        Objects.requireNonNull(mcpMethod, "mcpMethod can't be null");
        Objects.requireNonNull(name, "name can't be null");
    }

    /**
     * Static constructor
     *
     * @param mcpMethod {@link McpMethod}
     * @param name the name of the MCP Primitive
     * @return new instance of {@link Action}
     */
    public static Action create(McpMethod mcpMethod, String name) {
        return new Action(mcpMethod, name);
    }
}
