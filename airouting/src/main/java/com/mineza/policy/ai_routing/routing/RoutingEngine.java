package com.mineza.policy.ai_routing.routing;

import com.mineza.policy.ai_routing.AiRoutingErrors;
import com.mineza.policy.ai_routing.budget.BudgetMeasure;
import com.mineza.policy.ai_routing.budget.BudgetMeasures;
import com.mineza.policy.ai_routing.configuration.AiRoutingPolicyConfiguration;
import com.mineza.policy.ai_routing.configuration.EmptyCandidatesBehaviour;
import com.mineza.policy.ai_routing.configuration.RoutingConfigurationValidator;
import com.mineza.policy.ai_routing.configuration.UnknownBudgetBehaviour;
import com.mineza.policy.ai_routing.selector.ModelSelectors;
import com.mineza.policy.ai_routing.selector.Ordering;

import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.reactivex.rxjava3.core.Completable;

import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Routing orchestrator: validates the configuration up front, resolves the configured budget
 * measure and compiles the {@link RoutingPlan}, and exposes
 * {@link #route(HttpPlainExecutionContext)} for the policy entry point. The compiled plan and
 * the selector state it holds live as long as the engine, not per request.
 *
 * <p>For each request, resolves the budget measure, maps it onto the configured bands, runs the
 * matched band's {@link com.mineza.policy.ai_routing.selector.ModelSelector} and writes
 * the routing result via {@link RouteWriter}.
 *
 * <p>When the measure has no value for the request, {@code on-unknown-budget} decides: route the
 * first band, the last band, or keep the caller's choice. When a matched band declares no model,
 * {@code on-empty-candidates} decides: the request proceeds untouched, or it is rejected.
 *
 * <p>Every routed request records the additional keyword metrics
 * {@code keyword_llm-proxy_routed-model} (the chosen candidate's ref),
 * {@code keyword_llm-proxy_routed-band} (the matched band's label),
 * {@code keyword_llm-proxy_requested-model} (the model the caller asked for, cardinality-capped),
 * and {@code keyword_llm-proxy_routed-budget-measure} (the budget measure's name, or "unknown"
 * when no value was available). A per-request trace is logged at DEBUG.
 */
public class RoutingEngine {

    private static final Logger log = NodeLoggerFactory.getLogger(RoutingEngine.class);

    /** Keyword metric: ref of the routed-to candidate. */
    public static final String METRIC_ROUTED_MODEL = "keyword_llm-proxy_routed-model";

    /** Keyword metric: label of the matched band. */
    public static final String METRIC_ROUTED_BAND = "keyword_llm-proxy_routed-band";

    /** Keyword metric: model the caller asked for (before the override), cardinality-capped. */
    public static final String METRIC_REQUESTED_MODEL = "keyword_llm-proxy_requested-model";

    /** Keyword metric: the budget measure's name, or "unknown" when no value was available. */
    public static final String METRIC_ROUTED_BUDGET_MEASURE = "keyword_llm-proxy_routed-budget-measure";

    /**
     * Attribute holding the model the caller asked for.
     */
    private static final String ATTR_REQUESTED_MODEL = "llmproxy.model";

    /** Metric value when no budget measure value was available for the request. */
    private static final String BUDGET_UNKNOWN = "unknown";

    /** Cardinality guard: distinct requested-model values tracked before spill-over. */
    static final int MAX_TRACKED_REQUESTED_MODELS = 64;

    /** Recorded for requested models beyond the tracking cap. */
    private static final String OTHER_REQUESTED_MODEL = "(other)";

    /**
     * All four are resolved once in the constructor and never reassigned, so concurrent requests
     * read them without locking.
     */
    private final UnknownBudgetBehaviour onUnknownBudget;
    private final EmptyCandidatesBehaviour onEmptyCandidates;
    private final BudgetMeasure budgetMeasure;
    private final RoutingPlan plan;

    /**
     * Distinct requested-model values seen by this engine, capped at
     * {@link #MAX_TRACKED_REQUESTED_MODELS}: keeps the requested-model metric bounded even when
     * callers send arbitrary model names.
     */
    private final Set<String> requestedModelsSeen = ConcurrentHashMap.newKeySet();

    /** Uses the default selector and budget measure registries. */
    public RoutingEngine(AiRoutingPolicyConfiguration configuration) {
        this(configuration, new ModelSelectors(), new BudgetMeasures());
    }

    /**
     * Validates the configuration with the given registries, then compiles it into the plan:
     * the boundaries, candidate sets and selector instances are resolved here, once.
     */
    public RoutingEngine(
        AiRoutingPolicyConfiguration configuration,
        ModelSelectors selectors,
        BudgetMeasures measures
    ) {
        // Runs first, so an invalid configuration fails construction before any measure or
        // selector lookup.
        RoutingConfigurationValidator.validate(configuration, selectors, measures);

        onUnknownBudget = configuration.getOnUnknownBudget();
        onEmptyCandidates = configuration.getOnEmptyCandidates();
        // Resolved before compile, because compile converts the band boundaries into this
        // measure's unit.
        budgetMeasure = measures.get(configuration.getBudgetMeasure());
        plan = RoutingPlan.compile(configuration, selectors, budgetMeasure);

        // Confirmation of the resolved routing table.
        log.debug("[ai-routing] routing on budget measure {}:{}", budgetMeasure.name(), plan.describe());
    }

    /**
     * Errors with RoutingRejection only when a matched band is empty and REJECT applies. Otherwise
     * it completes, possibly after writing route attributes.
     */
    public Completable route(HttpPlainExecutionContext ctx) {
        // Resolve the budget measure on subscription, not when the chain is assembled.
        return Completable.defer(() -> {
            // Resolved on every subscription, so re-subscribing may land in a different band.
            OptionalDouble consumption = budgetMeasure.resolve(ctx);

            // Deliberate non-routing: leave the request exactly as the caller wrote it.
            if (consumption.isEmpty() && onUnknownBudget == UnknownBudgetBehaviour.KEEP_REQUESTED_MODEL) {
                // Only the budget-measure metric, always "unknown" here: no band was matched and
                // no model was routed.
                recordBudgetMeasure(ctx, consumption);
                return Completable.complete();
            }

            // With a value, match always yields a band. Without one, the configured fallback band
            // is used.
            RoutingPlan.Band band = consumption.isEmpty() ? fallbackBand() : plan.match(consumption.getAsDouble());
            if (band.candidates().isEmpty()) {
                // A matched band with no model: keep the caller's choice or reject.
                return onEmptyCandidates(ctx, band, consumption);
            }

            // The selector is shared by every request in this band. A round-robin cursor advances
            // on each call.
            Ordering ordering = band.selector().select(band.candidates());
            RouteWriter.write(ctx, ordering);
            recordMetrics(ctx, band, ordering, consumption);
            trace(ctx, band, ordering, consumption);
            return Completable.complete();
        });
    }

    /** Fallback band for an unknown budget measure value: first or last band by configured order. */
    private RoutingPlan.Band fallbackBand() {
        // Exhaustive over the enum. The KEEP case cannot be reached because route returns before
        // calling this.
        return switch (onUnknownBudget) {
            case ROUTE_FIRST_BAND -> plan.first();
            case ROUTE_LAST_BAND -> plan.last();
            case KEEP_REQUESTED_MODEL -> throw new IllegalStateException(
                "KEEP_REQUESTED_MODEL is handled before the fallback band"
            );
        };
    }

    /**
     * A matched band resolved no model: either leave the caller's choice untouched (recording
     * metrics) or reject the request, depending on {@code on-empty-candidates}.
     */
    private Completable onEmptyCandidates(HttpPlainExecutionContext ctx, RoutingPlan.Band band, OptionalDouble consumption) {
        // A rejection writes no attribute and records no metric. The 503 failure travels inside
        // the error.
        if (onEmptyCandidates == EmptyCandidatesBehaviour.REJECT) {
            return Completable.error(
                new RoutingRejection(
                    new ExecutionFailure(503)
                        .key(AiRoutingErrors.NO_CANDIDATE)
                        .message("Routing band " + band.label() + " matched but declares no model to route to")
                        .parameters(Map.of("band", band.label(), "budgetMeasure", budgetMeasure.name()))
                )
            );
        }
        // Without a metrics object nothing is recorded, but the request still proceeds untouched.
        Metrics metrics = ctx.metrics();
        if (metrics != null) {
            // Keep the request untouched: record what the caller asked for so it stays reportable.
            recordRequestedModel(ctx, metrics);
            // No routed-model metric on this path, since no candidate was chosen.
            metrics.putAdditionalKeywordMetric(METRIC_ROUTED_BAND, band.label());
            recordBudgetMeasure(ctx, consumption);
        }
        return Completable.complete();
    }

    /** DEBUG-level per-request trace: measure value, matched band, head and failover chain. */
    private void trace(HttpPlainExecutionContext ctx, RoutingPlan.Band band, Ordering ordering, OptionalDouble consumption) {
        // Guarded so the failover list is not joined when DEBUG is off.
        if (log.isDebugEnabled()) {
            ctx
                .withLogger(log)
                .debug(
                    "[ai-routing] {} {} matched {} -> {} (failover: {})",
                    budgetMeasure.name(),
                    consumption.isEmpty() ? BUDGET_UNKNOWN : budgetMeasure.format(consumption.getAsDouble()),
                    band.label(),
                    ordering.head().ref(),
                    ordering.refs().size() > 1 ? String.join(", ", ordering.refs().subList(1, ordering.refs().size())) : "none"
                );
        }
    }

    /**
     * Records requested model, routed model, band and budget measure. Skipped entirely when the
     * context has no metrics.
     */
    private void recordMetrics(HttpPlainExecutionContext ctx, RoutingPlan.Band band, Ordering ordering, OptionalDouble consumption) {
        Metrics metrics = ctx.metrics();
        if (metrics == null) {
            return;
        }
        recordRequestedModel(ctx, metrics);
        metrics.putAdditionalKeywordMetric(METRIC_ROUTED_MODEL, ordering.head().ref());
        metrics.putAdditionalKeywordMetric(METRIC_ROUTED_BAND, band.label());
        recordBudgetMeasure(ctx, consumption);
    }

    private void recordRequestedModel(HttpPlainExecutionContext ctx, Metrics metrics) {
        // A missing attribute, a non-String value or a blank string records no requested-model
        // metric.
        if (ctx.getAttribute(ATTR_REQUESTED_MODEL) instanceof String requested && !requested.isBlank()) {
            // Cardinality guard on the string key: known values always pass, new ones only
            // up to the cap, the rest collapse into a single bucket.
            if (requestedModelsSeen.size() < MAX_TRACKED_REQUESTED_MODELS || requestedModelsSeen.contains(requested)) {
                // The set never shrinks over the engine's life. Example: with 64 names tracked, a
                // new 65th name records "(other)", while each of the first 64 still records
                // itself.
                requestedModelsSeen.add(requested);
                metrics.putAdditionalKeywordMetric(METRIC_REQUESTED_MODEL, requested);
            } else {
                metrics.putAdditionalKeywordMetric(METRIC_REQUESTED_MODEL, OTHER_REQUESTED_MODEL);
            }
        }
    }

    /**
     * Always records a value, so requests with no measure value still report "unknown".
     */
    private void recordBudgetMeasure(HttpPlainExecutionContext ctx, OptionalDouble consumption) {
        Metrics metrics = ctx.metrics();
        if (metrics != null) {
            metrics.putAdditionalKeywordMetric(
                METRIC_ROUTED_BUDGET_MEASURE,
                consumption.isPresent() ? budgetMeasure.name() : BUDGET_UNKNOWN
            );
        }
    }
}
