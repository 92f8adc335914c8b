package com.mineza.policy.wssecurity.exception;

/**
 * Thrown when a SOAP message is invalid.
 */
public class InvalidSoapMessageException extends Exception {

    public InvalidSoapMessageException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure; the detail message becomes the cause's toString().
     */
    public InvalidSoapMessageException(Throwable cause) {
        super(cause);
    }
}
