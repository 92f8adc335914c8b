// Stand-in for the LLM-bridge library (the host maker's, served by no registry): reads OpenAI Responses
// request bodies into envelopes, at the compression profile the bridge is built with.
package io.gravitee.llmbridge4j.core;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.llmbridge4j.core.compression.CompressionConfig;
import io.gravitee.llmbridge4j.core.deployment.IngressContext;
import io.gravitee.llmbridge4j.core.envelope.BodyEnvelope;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;

public final class LlmBridge {

    static final String OPENAI_RESPONSES = "openai-responses";

    private final CompressionConfig compression;

    private LlmBridge(CompressionConfig compression) {
        this.compression = compression;
    }

    public static Builder builder() {
        return new Builder();
    }

    public CompressionConfig compression() {
        return compression;
    }

    /** Reads a request body of the dialect; fails on another dialect or on a body that is not such a request. */
    public BodyEnvelope<LlmRequest> ingestRequest(String dialect, JsonNode body, IngressContext context) {
        requireDialect(dialect);
        if (!body.isObject() || !body.path("model").isTextual() || !(body.path("input").isArray() || body.path("input").isTextual())) {
            throw new IllegalArgumentException("Not an OpenAI Responses request: a model and an input are required");
        }
        return new BodyEnvelope<>(new LlmRequest(body.get("model").asText(), body.deepCopy()));
    }

    public static void requireDialect(String dialect) {
        if (!OPENAI_RESPONSES.equals(dialect)) {
            throw new IllegalArgumentException("Unsupported dialect: " + dialect);
        }
    }

    public static final class Builder {

        private CompressionConfig compression = CompressionConfig.profile("default");

        public Builder compression(CompressionConfig compression) {
            this.compression = compression;
            return this;
        }

        public LlmBridge build() {
            return new LlmBridge(compression);
        }
    }
}
