/*
 * Gathers the fixed string keys under which the AI routing policy reports its errors. Each key is
 * a public constant, and the private constructor keeps the class from being instantiated.
 */
package com.mineza.policy.ai_routing;

/**
 * Stable error keys reported by the AI routing policy.
 */
public final class AiRoutingErrors {

    /**
     * Every value is its constant's name prefixed with AI_ROUTING_, so a key seen in output maps
     * straight back to the constant that produced it.
     */
    public static final String NO_BANDS = "AI_ROUTING_NO_BANDS";
    public static final String UNKNOWN_BUDGET_MEASURE = "AI_ROUTING_UNKNOWN_BUDGET_MEASURE";
    public static final String MISSING_TERMINAL_BAND = "AI_ROUTING_MISSING_TERMINAL_BAND";
    public static final String UNREACHABLE_BAND = "AI_ROUTING_UNREACHABLE_BAND";
    public static final String INVALID_BOUND = "AI_ROUTING_INVALID_BOUND";
    public static final String BOUNDS_NOT_INCREASING = "AI_ROUTING_BOUNDS_NOT_INCREASING";
    public static final String UNKNOWN_SELECTOR = "AI_ROUTING_UNKNOWN_SELECTOR";
    public static final String INVALID_WEIGHTS = "AI_ROUTING_INVALID_WEIGHTS";
    public static final String MISSING_MODEL = "AI_ROUTING_MISSING_MODEL";
    public static final String EMPTY_BAND = "AI_ROUTING_EMPTY_BAND";
    public static final String INVALID_CANDIDATE = "AI_ROUTING_INVALID_CANDIDATE";
    public static final String DUPLICATE_CANDIDATE = "AI_ROUTING_DUPLICATE_CANDIDATE";
    public static final String DUPLICATE_BAND_NAME = "AI_ROUTING_DUPLICATE_BAND_NAME";
    public static final String NO_CANDIDATE = "AI_ROUTING_NO_CANDIDATE";

    private AiRoutingErrors() {
    }
}
