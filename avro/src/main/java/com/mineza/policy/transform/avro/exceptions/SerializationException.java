package com.mineza.policy.transform.avro.exceptions;

/**
 * A payload that could not be turned from or into Avro. Unchecked.
 */
public class SerializationException extends RuntimeException {

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
