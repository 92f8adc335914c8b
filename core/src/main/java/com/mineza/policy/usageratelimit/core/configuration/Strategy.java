package com.mineza.policy.usageratelimit.core.configuration;

/**
 * Sets how the rate limit reacts to internal errors, or makes it run asynchronously.
 */
public enum Strategy {
    /**
     * Block the request when an internal error occurs.
     */
    BLOCK_ON_INTERNAL_ERROR,
    /**
     * Let the request pass through when an internal error occurs.
     */
    FALLBACK_PASS_THROUGH,
    /**
     * Rate limit is done in asynchronous mode.
     */
    ASYNC_MODE
}
