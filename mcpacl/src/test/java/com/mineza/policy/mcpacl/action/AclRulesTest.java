/*
 * Checks ActionFilter.matches directly: a filter built from methods, a pattern and a pattern type
 * is tested against an Action for one method and name.
 */
package com.mineza.policy.mcpacl.action;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.policy.mcpacl.configuration.McpMethod;
import com.mineza.policy.mcpacl.configuration.PatternType;

import java.util.List;

import org.junit.jupiter.api.Test;

/** ActionFilter's matching, which every authorization rests on. */
class AclRulesTest {

    private static boolean matches(PatternType type, String pattern, String name) {
        // The filter and the action both use TOOLS_CALL, so only the pattern decides.
        return new ActionFilter(List.of(McpMethod.TOOLS_CALL), pattern, type).matches(Action.create(McpMethod.TOOLS_CALL, name));
    }

    @Test
    void patternsMatchAsTheirTypeSays() {
        assertTrue(matches(PatternType.ANY, null, "anything"));
        // LITERAL patterns are comma-separated names with spaces trimmed, so " a , b " matches b;
        // * is a plain character there unless it stands alone, in which case it matches any name.
        assertTrue(matches(PatternType.LITERAL, " a , b ", "b"));
        assertFalse(matches(PatternType.LITERAL, "get_*", "get_x"));
        assertTrue(matches(PatternType.LITERAL, "x, *", "whatever"));
        assertTrue(matches(PatternType.EXPRESSION, "get_*", "get_weather"));
        assertFalse(matches(PatternType.EXPRESSION, "get_*", "forget_it"));
        // In EXPRESSION patterns ? stands for exactly one character, so v10 fails.
        assertTrue(matches(PatternType.EXPRESSION, "v?", "v2"));
        assertFalse(matches(PatternType.EXPRESSION, "v?", "v10"));
        // regex characters in a pattern are taken literally
        assertFalse(matches(PatternType.EXPRESSION, "a.c*", "abc"));
    }

    @Test
    void otherMethodsNeverMatchAndMissingPatternsAreRefused() {
        ActionFilter filter = new ActionFilter(List.of(McpMethod.TOOLS_LIST), null, PatternType.ANY);
        assertFalse(filter.matches(Action.create(McpMethod.TOOLS_CALL, "x")));
        // LITERAL without a pattern fails when the filter is built, while a null pattern type
        // fails only when matching.
        assertThrows(IllegalArgumentException.class, () -> new ActionFilter(List.of(McpMethod.TOOLS_LIST), null, PatternType.LITERAL));
        assertThrows(IllegalArgumentException.class, () -> new ActionFilter(List.of(McpMethod.TOOLS_LIST), "x", null).matches(Action.create(McpMethod.TOOLS_LIST, "x")));
    }
}
