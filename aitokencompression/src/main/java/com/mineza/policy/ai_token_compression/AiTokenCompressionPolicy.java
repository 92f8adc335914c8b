package com.mineza.policy.ai_token_compression;

import com.mineza.policy.ai_token_compression.configuration.AiTokenCompressionPolicyConfiguration;
import com.mineza.policy.ai_token_compression.pivot.ToolOutputs;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.reactivex.rxjava3.core.Completable;

/**
 * Compresses the tool outputs an agent carries into the next request.
 *
 * <p>
 * Only requests that hand back tool results are rewritten; their body is forwarded in the same
 * OpenAI Responses shape it arrived in. Every other request passes through untouched.
 *
 * <p>
 * Compression is lossy: the smaller context may cost some answer quality in exchange for fewer
 * tokens.
 */
public class AiTokenCompressionPolicy implements HttpPolicy {

    /**
     * The attribute holding the kind of the interpreted LLM traffic. Only a {@code TOOL_CALL} -
     * the client handing back the outputs of the tools its model asked for - gets compressed.
     */
    static final String KIND_ATTRIBUTE = "gravitee.attribute.llm.kind";

    static final String TOOL_CALL = "TOOL_CALL";

    private final ToolOutputs toolOutputs;

    public AiTokenCompressionPolicy(AiTokenCompressionPolicyConfiguration configuration) {
        // Built once per policy instance, so every request shares the same configured bridge.
        toolOutputs = ToolOutputs.compressingTo(configuration.getProfile());
    }

    @Override
    public String id() {
        return "ai-token-compression";
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        if (!handsBackAToolResult(ctx)) {
            // Not a TOOL_CALL: the request is left untouched.
            return Completable.complete();
        }

        // Only the body is rewritten. A compression failure never fails the request, because
        // ToolOutputs.compressed hands back the original buffer.
        return ctx.request().onBody(body -> body.map(toolOutputs::compressed));
    }

    private static boolean handsBackAToolResult(HttpPlainExecutionContext ctx) {
        // The cast selects String.valueOf(Object); a missing attribute becomes "null", so it never
        // matches and the request passes untouched.
        return TOOL_CALL.equals(String.valueOf((Object) ctx.getAttribute(KIND_ATTRIBUTE)));
    }
}
