// Part of the gateway stand-in: how an exchange ends early with a policy's execution failure.
package com.mineza.gateway;

import io.gravitee.gateway.reactive.api.ExecutionFailure;

public class InterruptionFailureException extends RuntimeException {

    private final transient ExecutionFailure failure;

    public InterruptionFailureException(ExecutionFailure failure) {
        super(failure.message(), null, false, false);
        this.failure = failure;
    }

    public ExecutionFailure failure() {
        return failure;
    }
}
