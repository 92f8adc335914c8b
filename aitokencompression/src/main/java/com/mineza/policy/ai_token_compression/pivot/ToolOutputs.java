package com.mineza.policy.ai_token_compression.pivot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.ai_token_compression.configuration.CompressionProfile;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.compression.CompressionConfig;
import io.gravitee.node.logging.NodeLoggerFactory;

import org.slf4j.Logger;

/**
 * Rewrites an agentic request so that the tool outputs it carries cost fewer tokens.
 *
 * <p>
 * The body is parsed, pivoted and compressed at the configured profile, then re-emitted in the
 * request's own shape.
 */
public final class ToolOutputs {

    private static final Logger log = NodeLoggerFactory.getLogger(ToolOutputs.class);

    /**
     * Shared across requests; an ObjectMapper that is never reconfigured is thread-safe for
     * reading and writing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LlmBridge bridge;

    private ToolOutputs(LlmBridge bridge) {
        this.bridge = bridge;
    }

    public static ToolOutputs compressingTo(CompressionProfile profile) {
        // The profile is fixed when the bridge is built; changing it needs a new ToolOutputs.
        return new ToolOutputs(LlmBridge.builder().compression(CompressionConfig.profile(profile.profileName())).build());
    }

    /**
     * @return the request with compressed tool outputs, or {@code body} untouched when it is
     * empty or cannot be pivoted
     */
    public Buffer compressed(Buffer body) {
        // Nothing to parse, so an absent or empty body is forwarded as is.
        if (body == null || body.length() == 0) {
            return body;
        }

        try {
            // The whole body is held in memory and re-serialised compactly, so the original
            // formatting is lost even when nothing was compressed.
            return Buffer.buffer(MAPPER.writeValueAsBytes(Pivot.compressed(bridge, MAPPER.readTree(body.getBytes()))));
        } catch (Exception e) {
            // On any failure the request is forwarded as it was written.
            log.debug("The tool outputs of this request were carried uncompressed: {}", e.getMessage());
            return body;
        }
    }
}
