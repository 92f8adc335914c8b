package com.mineza.policy.ai_routing.configuration;

/**
 * What to do when a request's budget measure cannot be determined.
 */
public enum UnknownBudgetBehaviour {
    /**
     * Route to the last (terminal) band.
     */
    ROUTE_LAST_BAND,
    /**
     * Route to the first band.
     */
    ROUTE_FIRST_BAND,
    /**
     * Leave the request's own model in place.
     */
    KEEP_REQUESTED_MODEL
}
