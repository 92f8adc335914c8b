package com.mineza.policy.authzpdpauthzen.params;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the PDP evaluation request (version 2), in the same shape as the search wire: subject, action and
 * resource each with their properties, and the context.
 */
public final class EvalWireBuilder {

    /** Batch keys the batch handler writes into an element's context; a client's own are dropped. */
    public static final List<String> CLIENT_SUPPLIED_BATCH_KEYS = List.of("batchId", "batchIndex", "batchSize");

    /** Context keys the gateway sets itself; a client's own are stripped. */
    public static final List<String> GATEWAY_OWNED_CONTEXT_KEYS = List.of("requestId", "caller", "environmentId", "organizationId", "apiId");

    private static final int WIRE_VERSION_V2 = 2;
    private static final String CALLER = "authzen";

    private EvalWireBuilder() {}

    /**
     * The client context with the gateway-owned keys replaced by the gateway's own: the request id, the
     * {@code authzen} caller and the environment, organization and API ids when present.
     */
    public static JsonObject buildV2(EvalParams params, String environmentId, String organizationId, String apiId) {
        Map<String, Object> context = new HashMap<>(params.context());
        GATEWAY_OWNED_CONTEXT_KEYS.forEach(context::remove);
        context.put("requestId", params.requestId());
        context.put("caller", CALLER);
        putIfPresent(context, "environmentId", environmentId);
        putIfPresent(context, "organizationId", organizationId);
        putIfPresent(context, "apiId", apiId);
        return wire(params, context);
    }

    /** The request with the context as the caller composed it. */
    public static JsonObject buildV2(EvalParams params) {
        return wire(params, params.context());
    }

    private static JsonObject wire(EvalParams params, Map<String, Object> context) {
        return new JsonObject()
            .put("version", WIRE_VERSION_V2)
            .put("subject", new JsonObject().put("type", params.subjectType()).put("id", params.subjectId()).put("properties", new JsonObject(params.subjectProperties())))
            .put("action", new JsonObject().put("name", params.action()).put("properties", new JsonObject(params.actionProperties())))
            .put("resource", new JsonObject().put("type", params.resourceType()).put("id", params.resourceId()).put("properties", new JsonObject(params.resourceProperties())))
            .put("context", new JsonObject(context));
    }

    private static void putIfPresent(Map<String, Object> target, String key, String value) {
        if (value != null && !value.isBlank()) {
            target.put(key, value);
        }
    }
}
