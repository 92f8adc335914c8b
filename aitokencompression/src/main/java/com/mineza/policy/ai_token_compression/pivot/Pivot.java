package com.mineza.policy.ai_token_compression.pivot;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.deployment.EgressTarget;
import io.gravitee.llmbridge4j.core.deployment.IngressContext;
import io.gravitee.llmbridge4j.core.envelope.BodyEnvelope;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;

/**
 * The transformation itself: a body enters in its OpenAI Responses shape, is compressed in the
 * pivot, and leaves in that same shape.
 */
final class Pivot {

    /** The dialect a request is ingested and emitted in. */
    static final String OPENAI_RESPONSES = "openai-responses";

    private Pivot() {}

    /**
     * @return the compressed request, in the same shape it entered in
     */
    static JsonNode compressed(LlmBridge bridge, JsonNode body) {
        // Any exception from ingesting, compressing or emitting reaches ToolOutputs.compressed,
        // which then forwards the original body.
        BodyEnvelope<LlmRequest> envelope = bridge.ingestRequest(OPENAI_RESPONSES, body, IngressContext.relay());
        envelope.compress(OPENAI_RESPONSES, bridge);

        // The relay targets the model the client addressed.
        LlmRequest compressed = (LlmRequest) envelope.artifact().orPayload();
        return envelope.emit(EgressTarget.relay(OPENAI_RESPONSES, compressed.model()), bridge).body();
    }
}
