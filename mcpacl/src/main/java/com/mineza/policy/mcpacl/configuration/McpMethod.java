package com.mineza.policy.mcpacl.configuration;

import com.mineza.policy.mcpacl.strategies.PromptsGetStrategy;
import com.mineza.policy.mcpacl.strategies.PromptsListStrategy;
import com.mineza.policy.mcpacl.strategies.ResourcesListStrategy;
import com.mineza.policy.mcpacl.strategies.ResourcesReadStrategy;
import com.mineza.policy.mcpacl.strategies.ResourcesSubscribeStrategy;
import com.mineza.policy.mcpacl.strategies.ResourcesTemplatesListStrategy;
import com.mineza.policy.mcpacl.strategies.Strategy;
import com.mineza.policy.mcpacl.strategies.ToolsCallStrategy;
import com.mineza.policy.mcpacl.strategies.ToolsListStrategy;

import io.modelcontextprotocol.spec.McpSchema;

import lombok.Getter;

/**
 * Enumeration of the MCP Methods supported by the Policy
 */
@Getter
public enum McpMethod {
    /**
     * Each constant builds its strategy when the enum is initialized, so strategy construction
     * errors surface on first use of McpMethod.
     */
    TOOLS_LIST("tools/list", ToolsListStrategy.class,
        null,
        McpSchema.ListToolsResult.class),
    TOOLS_CALL("tools/call", ToolsCallStrategy.class,
        McpSchema.CallToolRequest.class,
        McpSchema.CallToolResult.class
    ),
    PROMPTS_LIST("prompts/list", PromptsListStrategy.class,
        null,
        McpSchema.ListPromptsResult.class),
    PROMPTS_GET("prompts/get", PromptsGetStrategy.class,
        McpSchema.GetPromptRequest.class,
        McpSchema.GetPromptResult.class),
    RESOURCES_LIST("resources/list", ResourcesListStrategy.class,
        null,
        McpSchema.ListResourcesResult.class),
    RESOURCES_READ("resources/read", ResourcesReadStrategy.class,
        McpSchema.ReadResourceRequest.class,
        McpSchema.ReadResourceResult.class),
    RESOURCES_TEMPLATES_LIST("resources/templates/list", ResourcesTemplatesListStrategy.class,
        null,
        McpSchema.ListResourceTemplatesResult.class),
    /**
     * Subscribe has no result class, so its strategy receives null as the response class.
     */
    RESOURCES_SUBSCRIBE("resources/subscribe", ResourcesSubscribeStrategy.class,
        McpSchema.SubscribeRequest.class,
        null);

    /**
     * The MCP method name (for example for {@code "tools/list"})
     */
    private final String methodName;
    /**
     * The {@link Strategy} to apply for the MCP method
     */
    private final Strategy<?, ?> strategy;
    /**
     * The {@link Class} of the request for the MCP method
     */
    private final Class<?> requestClass;
    /**
     * The {@link Class} of the response for the MCP method
     */
    private final Class<? extends McpSchema.Result> responseClass;

    /**
     * Strategies must declare a public constructor taking (Class, Class). getConstructor finds
     * only public ones.
     */
    McpMethod(
        final String methodName,
        final Class<? extends Strategy<?, ?>> strategyClass,
        final Class<? extends McpSchema.Request> requestMcpClass,
        final Class<? extends McpSchema.Result> responseMcpClass
    ) {
        this.methodName = methodName;
        this.requestClass = requestMcpClass;
        this.responseClass = responseMcpClass;
        // A null strategy class is allowed. The policy lets such methods through unchecked.
        if (null == strategyClass) {
            this.strategy = null;
            return;
        }
        try {
            var ctor = strategyClass.getConstructor(Class.class, Class.class);
            // The request class is null for the list methods and is passed to the strategy as is.
            this.strategy = (Strategy<?, ?>) ctor.newInstance(requestMcpClass, responseMcpClass);
        } catch (Exception e) {
            // Thrown during enum initialization, which Java reports as
            // ExceptionInInitializerError.
            throw new RuntimeException(
                "Error while instantiating strategy for MCP method: " + methodName,
                e
            );
        }
    }

    /**
     * The MCP Method by name, if any
     *
     * @param method the name of the method to get
     * @return The {@link McpMethod} associated with the provided {@code method}.<br/>
     *         If none of them match, returns {@code null}
     */
    public static McpMethod getByName(final String method) {
        for (McpMethod mcpMethod : McpMethod.values()) {
            // Matching ignores case. A null method never matches, so null yields null.
            if (mcpMethod.getMethodName().equalsIgnoreCase(method)) {
                return mcpMethod;
            }
        }
        return null;
    }
}
