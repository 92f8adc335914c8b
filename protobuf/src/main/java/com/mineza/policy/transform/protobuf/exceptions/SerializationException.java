package com.mineza.policy.transform.protobuf.exceptions;

/**
 * Unchecked; a payload that could not be turned from or into Protobuf.
 */
public class SerializationException extends RuntimeException {

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
