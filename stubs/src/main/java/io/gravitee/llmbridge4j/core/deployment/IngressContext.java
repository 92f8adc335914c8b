// Stand-in for the LLM-bridge library's ingress context: where a body comes from (a relayed client request).
package io.gravitee.llmbridge4j.core.deployment;

public final class IngressContext {

    private static final IngressContext RELAY = new IngressContext();

    private IngressContext() {}

    public static IngressContext relay() {
        return RELAY;
    }
}
