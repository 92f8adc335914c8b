package com.mineza.policy.mcpacl.configuration;

/**
 * Specifies the types of pattern for the Authorized feature.<br/>
 *
 */
public enum PatternType {
    /**
     * Any name matches, the pattern value is not considered.
     */
    ANY,
    /**
     * Exact match, wildcard characters inside a pattern are not considered.<br/>
     * A standalone `*` pattern matches any name.
     */
    LITERAL,
    /**
     * Needs more analysis based on the wildcard character.<br/>
     * When `*` or `?` is not present, behaviour is the same as {@link PatternType#LITERAL}
     */
    EXPRESSION
}
