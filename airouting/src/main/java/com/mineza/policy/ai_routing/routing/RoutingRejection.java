package com.mineza.policy.ai_routing.routing;

import io.gravitee.gateway.reactive.api.ExecutionFailure;

/**
 * Signals a deliberate rejection of the request by the routing policy: a matched band declared no
 * model and {@code on-empty-candidates} is {@code reject}. Carries the {@link ExecutionFailure}
 * to report.
 *
 * <p>No stack trace is filled in and suppression is disabled: this is an expected outcome, not a
 * defect.
 */
public class RoutingRejection extends RuntimeException {

    /**
     * Transient: a deserialized instance returns null from failure().
     */
    private final transient ExecutionFailure failure;

    public RoutingRejection(ExecutionFailure failure) {
        // Null cause, with suppression and stack-trace capture disabled, so constructing it does
        // no stack walk.
        super(failure.message(), null, false, false);
        this.failure = failure;
    }

    public ExecutionFailure failure() {
        return failure;
    }
}
