package com.mineza.policy.ai_routing;

/**
 * A resource that configuration refers to by its {@link #name()}.
 */
public interface Named {
    /**
     * Looked up ignoring case and surrounding whitespace. Must not be null, since registering
     * normalises it.
     */
    String name();
}
