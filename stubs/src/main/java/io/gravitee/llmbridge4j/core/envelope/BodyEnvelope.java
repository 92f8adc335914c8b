// Stand-in for the LLM-bridge library's body envelope: a request read from its dialect, compressed, and
// emitted back in that dialect.
package io.gravitee.llmbridge4j.core.envelope;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.deployment.EgressTarget;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;

public final class BodyEnvelope<T> {

    private final T payload;
    private LlmRequest artifact;

    public BodyEnvelope(T payload) {
        this.payload = payload;
    }

    /** Compresses the outputs of the request's function_call_output items; every other item stays as it was. */
    public void compress(String dialect, LlmBridge bridge) {
        LlmBridge.requireDialect(dialect);
        LlmRequest request = (LlmRequest) payload;
        ObjectNode body = request.body().deepCopy();
        for (JsonNode item : body.path("input")) {
            if ("function_call_output".equals(item.path("type").asText()) && item.path("output").isTextual()) {
                ((ObjectNode) item).put("output", bridge.compression().compress(item.get("output").asText()));
            }
        }
        artifact = new LlmRequest(request.model(), body);
    }

    public Artifact artifact() {
        return new Artifact();
    }

    /** The request, in the target's dialect, addressed to the target's model. */
    public Emitted emit(EgressTarget target, LlmBridge bridge) {
        LlmBridge.requireDialect(target.dialect());
        ObjectNode body = ((LlmRequest) artifact().orPayload()).body().deepCopy();
        body.put("model", target.model());
        return new Emitted(body);
    }

    public final class Artifact {

        /** The compressed request, or the request as it was read when nothing was compressed. */
        public Object orPayload() {
            return artifact != null ? artifact : payload;
        }
    }

    public record Emitted(JsonNode body) {}
}
