package com.mineza.policy.mcpacl.action;

import com.mineza.policy.mcpacl.configuration.McpMethod;
import com.mineza.policy.mcpacl.configuration.PatternType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Utility class to filter actions based on different criteria.<br/>
 * It can be used with the following {@link PatternType}:
 * <ul>
 *     <li>ANY: every name matches, the pattern value is not considered</li>
 *     <li>LITERAL: perform matching on strict equality (a standalone `*` matches any name)</li>
 *     <li>EXPRESSION: perform matching considering the `*` character as a "place holder" for any number of characters and `?` as a "place holder" for exactly one character</li>
 * </ul>
 * Expression patterns are compiled once, when the filter is created.
 */
@Slf4j
public class ActionFilter {

    /**
     * Threshold of {@code pattern count * resource count} from which the IO scheduler is advised.
     */
    private static final int HIGH_ACLS_CARDINALITY = 500;

    /**
     * Only an entry that is exactly "*" matches every name. "tool*" is not this wildcard.
     */
    private static final String WILDCARD_NAME = "*";

    /**
     * The list of MCP Methods to filter on.<br/>
     * Must not be {@code null}
     */
    private final List<McpMethod> mcpMethods;

    /**
     * The {@link PatternType} to apply
     */
    private final PatternType patternType;

    /**
     * Whether one of the patterns is the standalone wildcard {@code *}, matching any name
     */
    private final boolean hasWildcard;
    /**
     * The patterns containing neither {@code *} nor {@code ?}, matched on strict equality
     */
    private final Set<String> literalPatterns;
    /**
     * The compiled expression patterns, only filled for {@link PatternType#EXPRESSION}
     */
    private final List<Pattern> expressionCompiledPatterns;
    /**
     * Count of non-empty entries after splitting, used by useSchedulerIO to estimate matching
     * cost.
     */
    private final int patternCount;

    /**
     * Constructor
     *
     * @param mcpMethods   the list of MCP Methods to filter on. Must not be {@code null}
     * @param patternValue the ACL value pattern.
     * Can only be {@code null} if {@code patternType} is {@code null} or {@link PatternType#ANY}.
     * Can be CSV separated
     * @param patternType  the {@link PatternType} to apply.
     * @throws NullPointerException     if {@code mcpMethods} is {@code null}
     * @throws IllegalArgumentException if {@code patternValue} is {@code null} while not allowed
     */
    public ActionFilter(List<McpMethod> mcpMethods, String patternValue, PatternType patternType) {
        // LITERAL and EXPRESSION need a value. ANY or a null type accept null, which yields no
        // patterns.
        if ((patternType != null && patternType != PatternType.ANY) && patternValue == null) {
            throw new IllegalArgumentException("patternValue can't be null with patternType " + patternType);
        }
        // Splits on commas, trims, and drops blanks, so " a, ,b " gives ["a", "b"] and null gives
        // an empty list.
        var allPatterns = sanitizePatternValue(patternValue);
        this.patternCount = allPatterns.size();
        this.mcpMethods = Objects.requireNonNull(mcpMethods, "mcpMethods can't be null");
        this.patternType = patternType;
        this.hasWildcard = allPatterns.contains(WILDCARD_NAME);
        this.literalPatterns = allPatterns.stream()
            .filter(r -> !r.contains(WILDCARD_NAME) && !r.contains("?"))
            .collect(Collectors.toSet());
        // Everything that is not literal, including a lone "*". That entry compiles to ".*" but is
        // never reached, because hasWildcard short-circuits.
        var expressionPatterns = new ArrayList<>(allPatterns);
        expressionPatterns.removeAll(this.literalPatterns);
        // Only expressions need compiled patterns
        if (patternType == PatternType.EXPRESSION) {
            this.expressionCompiledPatterns = expressionPatterns.stream()
                .map(pattern -> {
                    // Convert the authorized features expressions to regex patterns compatible with java.util.Pattern
                    var quotedRegex = Pattern.quote(pattern);
                    var nameRegex = quotedRegex
                        // * -> \E.*\Q
                        .replace(WILDCARD_NAME, "\\E.*\\Q")
                        // ? -> \E.\Q
                        .replace("?", "\\E.\\Q");
                    return Pattern.compile(nameRegex);
                })
                .collect(Collectors.toList());
        } else {
            // Non-expression types never consult compiled patterns, so they keep an empty list.
            expressionCompiledPatterns = List.of();
        }
    }

    /**
     * Check whether the IO scheduler or the computation scheduler should be used for blocking tasks
     * based on the number of {@code resources} and the cardinality of the filter patterns.
     *
     * @param resources the list of resources to match.
     *                  Must not be {@code null}.
     * @return {@code true} if the IO scheduler should be used.
     * Resp. {@code false} if the computation scheduler should be used.
     * @throws NullPointerException if {@code resources} is {@code null} and the {@link PatternType} is not {@code null}
     */
    public boolean useSchedulerIO(final Collection<?> resources) {
        if (this.patternType == null) {
            return false;
        }
        // For example, 10 patterns times 50 resources gives 500, which reaches the threshold.
        var hasHighCardinality = this.patternCount * resources.size() >= HIGH_ACLS_CARDINALITY;
        return switch (this.patternType) {
            case ANY -> false;
            case LITERAL -> false;
            // A lone "*" matches without any regex, so a wildcard filter is never treated as
            // costly.
            case EXPRESSION -> !this.hasWildcard && hasHighCardinality;
        };
    }

    /**
     * Determines whether the provided {@code action} matches at least an ACL in the filter.
     *
     * @param action {@code action} to match.
     *               <b>Note:</b> if the {@link Action#mcpMethod()} is not one of the filtered MCP methods,
     *               the result will be {@code false}.
     * @return {@code true} if {@code action} matches at least one ACL in the filter.<br/>
     * Otherwise, {@code false}.
     * @throws NullPointerException     if {@code action} is {@code null}
     * @throws IllegalArgumentException if the {@link PatternType} is {@code null}
     *                                  and the {@link Action#mcpMethod()} is one of the filtered MCP methods
     */
    public boolean matches(final Action action) {
        // The method check comes before the type check, so a filter with a null type throws only
        // for its own methods.
        if (!this.mcpMethods.contains(action.mcpMethod())) {
            return false;
        }
        if (this.patternType == null) {
            throw new IllegalArgumentException(
                "patternType can't be null with a non-null {@link Action#name()");
        }
        return switch (this.patternType) {
            case ANY -> true;
            case LITERAL ->
                this.hasWildcard ||
                    this.literalPatterns.contains(action.name());
            // Cheapest checks first: the wildcard, then a set lookup, then each regex in turn.
            case EXPRESSION ->
                this.hasWildcard ||
                    this.literalPatterns.contains(action.name()) ||
                    this.expressionCompiledPatterns.stream().anyMatch(pattern -> matchesExpression(pattern, action.name()));
        };
    }

    private List<String> sanitizePatternValue(String patternValue) {
        if (null == patternValue) {
            return List.of();
        }
        return Stream.of(patternValue.split(","))
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .collect(Collectors.toList());
    }

    private boolean matchesExpression(Pattern pattern, String name) {
        // matches() needs the whole name to match, so "tool*" accepts "tool1" but not "mytool1".
        return pattern.matcher(name).matches();
    }
}
