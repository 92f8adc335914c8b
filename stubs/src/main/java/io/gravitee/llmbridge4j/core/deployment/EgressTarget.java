// Stand-in for the LLM-bridge library's egress target: the dialect and model a body is emitted for.
package io.gravitee.llmbridge4j.core.deployment;

public record EgressTarget(String dialect, String model) {
    public static EgressTarget relay(String dialect, String model) {
        return new EgressTarget(dialect, model);
    }
}
