package com.mineza.policy.usageratelimit.core;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.reporter.api.v4.metric.AdditionalMetric;

import java.util.Collection;

/**
 * Decides whether a response was served from cache, so it is non-billable.
 *
 * <p>An explicit {@value #ATTR_CACHE_HIT} execution attribute takes precedence; otherwise the
 * {@code long_semantic-caching_cache-hit} additional metric is inspected.
 */
public final class CacheHitDetector {

    /** Execution attribute that explicitly flags a cache hit. */
    public static final String ATTR_CACHE_HIT = "llmproxy.cache.hit";

    /** Additional metric signalling a semantic-cache hit when its value is positive. */
    static final String METRIC_SEMANTIC_CACHE_HIT = "long_semantic-caching_cache-hit";

    private CacheHitDetector() {}

    /**
     * An explicit attribute always wins, even when false, so a false value skips the metric check.
     * Non-Boolean values are parsed from their string form: only "true", in any case, counts as a
     * hit.
     */
    public static boolean isCacheHit(HttpPlainExecutionContext ctx) {
        Object attr = ctx.getAttribute(ATTR_CACHE_HIT);
        if (attr != null) {
            return attr instanceof Boolean bool ? bool : Boolean.parseBoolean(attr.toString());
        }
        return hasSemanticCacheHitMetric(ctx);
    }

    /** True when the first matching long metric reports a positive value. */
    private static boolean hasSemanticCacheHitMetric(HttpPlainExecutionContext ctx) {
        Collection<AdditionalMetric> additionalMetrics = ctx.metrics().getAdditionalMetrics();
        if (additionalMetrics == null || additionalMetrics.isEmpty()) {
            return false;
        }
        for (AdditionalMetric metric : additionalMetrics) {
            // Only the first long metric with this name decides the result, and later duplicates
            // are ignored. Same-named metrics of other types are skipped.
            if (metric instanceof AdditionalMetric.LongMetric longMetric && METRIC_SEMANTIC_CACHE_HIT.equals(longMetric.name())) {
                Long value = longMetric.value();
                return value != null && value > 0L;
            }
        }
        return false;
    }
}
