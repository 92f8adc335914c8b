package com.mineza.policy.wssecurity.exception;

/**
 * Thrown when WS-Security processing fails.
 */
public class WsSecurityProcessingException extends Exception {

    /**
     * Only a wrapping constructor exists, so the message always comes from the cause's toString().
     */
    public WsSecurityProcessingException(Throwable cause) {
        super(cause);
    }
}
