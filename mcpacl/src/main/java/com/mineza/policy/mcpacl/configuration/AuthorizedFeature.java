package com.mineza.policy.mcpacl.configuration;

import com.mineza.policy.mcpacl.action.Action;
import com.mineza.policy.mcpacl.action.ActionFilter;

import io.gravitee.el.exceptions.ExpressionEvaluationException;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.node.api.cache.CacheConfiguration;
import io.gravitee.node.plugin.cache.common.InMemoryCache;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Representation of a primitive that is authorized in the {@link Authorization} context
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Slf4j
public class AuthorizedFeature {

    /**
     * The key to access the pattern cache in the {@link HttpPlainExecutionContext}
     */
    public static final String ATTR_INTERNAL_ACL_PATTERN_CACHE = "internal_acl_pattern_cache";

    /**
     * The key to access the filter cache in the {@link HttpPlainExecutionContext}
     */
    public static final String ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE = "internal_acl_action_filter_cache";

    /**
     * The time-to-live of the pattern cache in ms in {@link HttpPlainExecutionContext}
     */
    public static final int PATTERN_CACHE_TIME_TO_LIVE_IN_MS = 60 * 1000;

    /**
     * The time-to-idle of the action filter cache in min in {@link HttpPlainExecutionContext}
     */
    public static final int ACTION_FILTER_CACHE_TIME_TO_IDLE_IN_MINUTES = 5;

    /**
     * The type of pattern value. see {@link PatternType}
     */
    private PatternType patternType;
    /**
     * The pattern to apply in the context of the {@code patternType}. See {@link PatternType} for more details
     */
    private String patternValue;
    /**
     * The list of MCP Methods to authorize in the context of the {@link Authorization}
     */
    private List<McpMethod> methods;

    /**
     * Checks whether the action is authorized in the context of the {@link AuthorizedFeature}<br/>
     *
     * @param action the action to verify.
     *               Must not be {@code null}
     * @param ctx    the {@link HttpPlainExecutionContext} on which the check must be made
     * @return {@code true} if in the context of the {@link AuthorizedFeature}, the {@code action} is :
     *         <ul>
     *           <li>
     *             The {@link Action#mcpMethod()} is contained in {@code methods}
     *           </li>
     *           <li>
     *             The {@link Action#name()} matches the pattern value with pattern type {@code patternType}
     *           </li>
     *         </ul>
     */
    protected boolean isAuthorized(final Action action, final HttpPlainExecutionContext ctx) {
        // The filter is built from the evaluated pattern, so the pattern may come from an
        // expression.
        return
            getActionFilter(ctx)
                .matches(action);
    }

    /**
     * Retrieve the {@link ActionFilter} based on the context.<br/>
     * the patterns are compiled into regex, cached for optimization, and the resulting
     * filter in turn is stored in cache.<br/>
     *
     * @param ctx the {@code HttpPlainExecutionContext} to use
     * @return the {@link ActionFilter} based on the context
     * @throws NullPointerException if {@code ctx} is {@code null}
     */
    protected ActionFilter getActionFilter(HttpPlainExecutionContext ctx) {
        // The pattern is evaluated first because the filter cache key depends on its result.
        var evaluatedPattern = getEvaluatedPattern(ctx);
        //Create the filter cache if missing from the ctx attributes
        var filterCache = ctx.<InMemoryCache<Integer, ActionFilter>>getInternalAttribute(
            ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE);
        // Created once per context and shared by all features on it. Entries are dropped after 5
        // minutes without access.
        if (filterCache == null) {
            filterCache = new InMemoryCache<>(
                ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE + "_" + UUID.randomUUID(),
                CacheConfiguration.builder()
                    .timeToIdleInMs(Duration.ofMinutes(ACTION_FILTER_CACHE_TIME_TO_IDLE_IN_MINUTES).toMillis())
                    .build());
            ctx.setInternalAttribute(ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE, filterCache);
        }
        //Compute key value for the cache
        var key = Objects.hash(this, evaluatedPattern);
        return filterCache
            .computeIfAbsent(
                key,
                resource ->
                    new ActionFilter(
                        this.methods,
                        evaluatedPattern,
                        this.patternType));
    }

    /**
     * The cached evaluation of the {@code patternValue} against the {@code ctx}<br/>
     *
     * @param ctx the {@link HttpPlainExecutionContext} on which the check must be made
     * @return the result of the {@code patternValue} evaluation
     * @throws {@link NullPointerException} if {@code ctx} is {@code null}
     */
    private String getEvaluatedPattern(HttpPlainExecutionContext ctx) {
        // A null pattern passes through as null. ActionFilter accepts that only for ANY or a null
        // type.
        if (patternValue == null) {
            return null;
        }
        // Keyed by the raw patternValue text with a 60 s lifetime, so identical expressions across
        // features are evaluated once per context.
        var patternCache =
            ctx.<InMemoryCache<String, String>>getInternalAttribute(ATTR_INTERNAL_ACL_PATTERN_CACHE);
        if (patternCache == null) {
            patternCache = new InMemoryCache<>(
                ATTR_INTERNAL_ACL_PATTERN_CACHE + "_" + UUID.randomUUID(),
                CacheConfiguration.builder()
                    .timeToLiveInMs(PATTERN_CACHE_TIME_TO_LIVE_IN_MS).build());
            ctx.setInternalAttribute(ATTR_INTERNAL_ACL_PATTERN_CACHE, patternCache);
        }
        return patternCache.computeIfAbsent(
            patternValue,
            pattern -> {
                try {
                    return ctx
                        .getTemplateEngine()
                        .evalNow(pattern, String.class);
                } catch (ExpressionEvaluationException e) {
                    log.warn(
                        "Invalid expression for {}. Using the pattern as is.",
                        pattern,
                        e);
                    // On failure the raw text is used as the pattern, and that fallback is cached
                    // like a normal result.
                    return pattern;
                }
            }
        );
    }
}
