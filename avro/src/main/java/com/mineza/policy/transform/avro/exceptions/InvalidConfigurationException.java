/*
 * Unchecked exception that carries only a message, for invalid configuration.
 */
package com.mineza.policy.transform.avro.exceptions;

public class InvalidConfigurationException extends RuntimeException {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
