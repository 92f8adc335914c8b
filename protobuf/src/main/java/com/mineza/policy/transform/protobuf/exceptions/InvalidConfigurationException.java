/*
 * Unchecked exception carrying a message about an unusable schema configuration.
 */
package com.mineza.policy.transform.protobuf.exceptions;

public class InvalidConfigurationException extends RuntimeException {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
