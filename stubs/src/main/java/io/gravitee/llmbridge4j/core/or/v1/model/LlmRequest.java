// Stand-in for the LLM-bridge library's pivot request: the model it addresses and its OpenAI Responses body.
package io.gravitee.llmbridge4j.core.or.v1.model;

import com.fasterxml.jackson.databind.node.ObjectNode;

public record LlmRequest(String model, ObjectNode body) {}
