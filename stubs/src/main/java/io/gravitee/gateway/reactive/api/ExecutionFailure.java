// Stand-in for the gateway's execution failure: what a policy interrupts an exchange with.
package io.gravitee.gateway.reactive.api;

import java.util.Map;

public class ExecutionFailure {

    private final int statusCode;
    private String key;
    private String message;
    private Map<String, Object> parameters;
    private Throwable cause;

    public ExecutionFailure(int statusCode) {
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }

    public String key() {
        return key;
    }

    public ExecutionFailure key(String key) {
        this.key = key;
        return this;
    }

    public String message() {
        return message;
    }

    public ExecutionFailure message(String message) {
        this.message = message;
        return this;
    }

    public Map<String, Object> parameters() {
        return parameters;
    }

    public ExecutionFailure parameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return this;
    }

    public ExecutionFailure cause(Throwable cause) {
        this.cause = cause;
        return this;
    }
}
