// Stand-in for the gateway's expression language failure.
package io.gravitee.el.exceptions;

public class ExpressionEvaluationException extends RuntimeException {

    public ExpressionEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
