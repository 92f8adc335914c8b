// Part of the gateway stand-in: how an exchange ends early with the response a policy wrote.
package com.mineza.gateway;

public class InterruptionException extends RuntimeException {

    public InterruptionException() {
        super("interrupted", null, false, false);
    }
}
