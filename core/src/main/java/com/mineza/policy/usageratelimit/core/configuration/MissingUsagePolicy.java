package com.mineza.policy.usageratelimit.core.configuration;

/**
 * What to do when the actual usage of a completed request cannot be resolved by the configured expression language expression.
 */
public enum MissingUsagePolicy {

    /**
     * Assume zero usage.
     */
    FAIL_OPEN,

    /**
     * Charge the fixed fallback cost.
     */
    FAIL_CLOSED
}
