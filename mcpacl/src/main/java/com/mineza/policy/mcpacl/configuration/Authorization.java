package com.mineza.policy.mcpacl.configuration;

import com.mineza.policy.mcpacl.action.Action;

import io.gravitee.el.exceptions.ExpressionEvaluationException;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.node.api.cache.CacheConfiguration;
import io.gravitee.node.plugin.cache.common.InMemoryCache;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Representation of an Authorization on an MCP configuration context
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Slf4j
public class Authorization {

    /**
     * The key to access the authorization cache in the {@link HttpPlainExecutionContext}
     */
    public static final String ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE = "internal_acl_authorization_cache";

    /**
     * The time-to-live of the authorization cache in ms in {@link HttpPlainExecutionContext}
     */
    public static final int AUTHORIZATION_CACHE_TIME_TO_LIVE_IN_MS = 60 * 1000;

    /**
     * The condition to evaluate before filtering the ACLs or the request.<br/>
     * If not provided, no condition is considered and evaluated as true.
     */
    private String condition;

    /**
     * The list of features that are authorized in the context of the {@link Authorization}
     */
    private List<AuthorizedFeature> authorizedFeatures;

    /**
     * Check whether the {@link Authorization#getCondition()} is applicable or not by evaluating it.<br/>
     * The value is cached to optimize performance
     *
     * @param ctx the {@link HttpPlainExecutionContext} on which the check must be performed.
     *            Cache is stored as an attribute of the {@code ctx}.
     * @return {@code true} if the {@link Authorization#getCondition()} is applicable or not by evaluating it.
     *         If the {@link Authorization#getCondition()} is not defined (default),
     *         {@code true} will always be returned
     */
    private boolean isApplicable(final HttpPlainExecutionContext ctx) {
        // An empty or null condition always applies, and no cache is created for it.
        if ((getCondition() == null) || getCondition().isEmpty()) {
            return true;
        }
        // The cache lives in the context's internal attributes. It is shared by every
        // Authorization evaluated on that context and expires entries after 60 s.
        var conditionCache = ctx.<InMemoryCache<String, Boolean>>getInternalAttribute(
            ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE);
        // Create the cache if needed
        if (conditionCache == null) {
            // The random suffix gives each context's cache a distinct name.
            conditionCache = new InMemoryCache<>(
                ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE + "_" + UUID.randomUUID(),
                CacheConfiguration.builder()
                    .timeToLiveInMs(AUTHORIZATION_CACHE_TIME_TO_LIVE_IN_MS).build());
            ctx.setInternalAttribute(ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE, conditionCache);
        }
        // Results are keyed by the condition text. Authorizations with the same condition string
        // share one evaluation per context until the entry expires.
        return conditionCache
            .computeIfAbsent(
                getCondition(),
                condition -> {
                    try {
                        var shouldApplyACL = ctx
                            .getTemplateEngine()
                            .evalNow(condition, Boolean.class);
                        // A null or non-true result counts as not applicable.
                        return Boolean.TRUE.equals(shouldApplyACL);
                    } catch (ExpressionEvaluationException e) {
                        log.warn("Invalid expression for {}. Considering action as unauthorized", condition, e);
                        // The false result for an invalid expression is cached too, so it is not
                        // re-evaluated until expiry.
                        return false;
                    }
                });
    }

    /**
     * Checks whether the action is authorized in the context of the {@link Authorization}<br/>
     * If the {@link Authorization#getAuthorizedFeatures()} is {@code null} or empty, the result will be {@code false}
     * If the {@code ctx} is applicable ({@see isApplicable}) and the {@code action} is authorized in terms of a least
     * one {@link AuthorizedFeature} configured for the {@link Authorization}, the result will be {@code true}.
     * Any error during the evaluation results in {@code false}.
     *
     * @param action the action to verify.
     *               Must not be {@code null}
     * @param ctx    the {@link HttpPlainExecutionContext} on which the check must be made.
     * @return {@code true} if in the context of the {@link Authorization}, the {@code action} is :
     *         <ul>
     *           <li>
     *             The {@code ctx} is applicable in terms of condition set in the {@link Authorization#getCondition()}
     *           </li>
     *           <li>
     *             There is at least one {@link AuthorizedFeature#isAuthorized(Action, HttpPlainExecutionContext)}<br/>
     *             of {@link Authorization#getAuthorizedFeatures()} that {@code true} with {@code ctx} and {@code action}
     *           </li>
     *         </ul>
     */
    protected boolean isAuthorized(final Action action, final HttpPlainExecutionContext ctx) {
        // An authorization with no features never grants anything.
        if (this.authorizedFeatures == null || this.authorizedFeatures.isEmpty()) {
            return false;
        }
        try {
            // The condition is checked before each feature. When it is false, no feature filter is
            // built, and the cached result keeps repeated checks cheap.
            return authorizedFeatures
                .stream()
                .anyMatch(authorizedFeature ->
                    isApplicable(ctx) && authorizedFeature.isAuthorized(action, ctx));
        } catch (Exception e) {
            // Any failure, for instance an ActionFilter rejecting a null pattern value, denies
            // rather than propagating.
            log.warn("Unable to evaluate authorization for {}. Considering action as unauthorized", action.mcpMethod(), e);
            return false;
        }
    }
}
