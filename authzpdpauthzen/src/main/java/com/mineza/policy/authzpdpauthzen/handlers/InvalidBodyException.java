package com.mineza.policy.authzpdpauthzen.handlers;

/**
 * A malformed request body (non-JSON, missing or mistyped field), carrying the client-facing
 * message (HTTP 400). Thrown by RequestBodies, BodyFields, and SearchHandler.parseBody.
 */
final class InvalidBodyException extends Exception {

    /**
     * The message is sent to the client as the 400 response text, so it carries the field path.
     */
    InvalidBodyException(String message) {
        super(message);
    }
}
