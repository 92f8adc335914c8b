// Stand-in for the gateway's rate-limit exception: carries the failure that the exchange is interrupted with.
package io.gravitee.ratelimit;

import io.gravitee.gateway.reactive.api.ExecutionFailure;

import java.util.Map;

public class PolicyRateLimitException extends RuntimeException {

    private final transient ExecutionFailure executionFailure;

    private PolicyRateLimitException(ExecutionFailure executionFailure, Throwable cause) {
        super(executionFailure.message(), cause);
        this.executionFailure = executionFailure;
    }

    /** 429 with the counter figures as parameters. */
    public static PolicyRateLimitException overflow(String key, String message, Map<String, Object> parameters) {
        return new PolicyRateLimitException(new ExecutionFailure(429).key(key).message(message).parameters(parameters), null);
    }

    /** 429 caused by a failure of the counter. */
    public static PolicyRateLimitException overflow(String key, String message, Throwable cause) {
        return new PolicyRateLimitException(new ExecutionFailure(429).key(key).message(message).cause(cause), cause);
    }

    /** 500: the rate limit cannot be applied at all. */
    public static PolicyRateLimitException serverError(String key, String message) {
        return new PolicyRateLimitException(new ExecutionFailure(500).key(key).message(message), null);
    }

    public ExecutionFailure getExecutionFailure() {
        return executionFailure;
    }
}
