package com.mineza.policy.authzpep;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.gravitee.node.api.opentelemetry.Span;
import io.gravitee.node.api.opentelemetry.internal.InternalRequest;
import io.vertx.core.eventbus.ReplyException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Internal {@code "Authz evaluate"} span started on the context's {@link Tracer}.
 * <p>
 * Every terminal path ends the span at most once, guarded by a compare-and-set:
 * <ul>
 *   <li>decision or failure ({@code endWithDecision}/{@code endOnError})</li>
 *   <li>no-snapshot permit ({@code endNoSnapshotPermit})</li>
 *   <li>cancellation ({@code endCancelled})</li>
 * </ul>
 * Runtime failures raised by tracing calls are swallowed.
 */
final class EvalSpan {

    static final String SPAN_NAME = "Authz evaluate";

    // Type and action attributes are always recorded; subject and resource ids
    // only when recordIds is set.
    static final String ATTR_SUBJECT_TYPE = "gravitee.authz.subject.type";
    static final String ATTR_SUBJECT_ID = "gravitee.authz.subject.id";
    static final String ATTR_ACTION = "gravitee.authz.action";
    static final String ATTR_RESOURCE_TYPE = "gravitee.authz.resource.type";
    static final String ATTR_RESOURCE_ID = "gravitee.authz.resource.id";
    static final String ATTR_DECISION = "gravitee.authz.decision";
    static final String ATTR_DECISION_KIND = "gravitee.authz.decision.kind";
    static final String ATTR_MATCHED_POLICIES = "gravitee.authz.matched_policies";
    static final String ATTR_REASON = "gravitee.authz.reason";
    static final String ATTR_EVAL_DURATION_NS = "gravitee.authz.eval.duration_ns";
    static final String ATTR_FAILURE = "gravitee.authz.failure";
    static final String DECISION_KIND_EXPLICIT_FORBID = "explicit_forbid";
    static final String DECISION_KIND_DEFAULT_DENY = "default_deny";

    /** Inert wrapper used when tracing is disabled or no span could be started. */
    private static final EvalSpan NOOP = new EvalSpan(null, null);

    private final Tracer tracer;
    private final Span span;
    private final AtomicBoolean ended = new AtomicBoolean();

    /**
     * tracer and span are both set or both null; the null pair exists only in NOOP.
     */
    private EvalSpan(Tracer tracer, Span span) {
        this.tracer = tracer;
        this.span = span;
    }

    /**
     * Creates the evaluation span when {@code enabled}; the returned wrapper
     * is inert when the ctx has no tracer or the span could not be created.
     */
    static EvalSpan start(HttpExecutionContext ctx, boolean enabled, boolean recordIds,
            GaplAuthzPolicy.EvalParams params) {
        // A disabled span returns before the context is touched, so it costs no tracer lookup.
        if (!enabled) {
            return NOOP;
        }
        try {
            Tracer tracer = ctx.getTracer();
            if (tracer == null) {
                return NOOP;
            }
            Map<String, String> attributes = new HashMap<>();
            putIfNotBlank(attributes, ATTR_SUBJECT_TYPE, params.subjectType());
            putIfNotBlank(attributes, ATTR_ACTION, params.action());
            putIfNotBlank(attributes, ATTR_RESOURCE_TYPE, params.resourceType());
            // Ids are opt-in because they can identify users or records; types and action are
            // always recorded.
            if (recordIds) {
                putIfNotBlank(attributes, ATTR_SUBJECT_ID, params.subjectId());
                putIfNotBlank(attributes, ATTR_RESOURCE_ID, params.resourceId());
            }
            Span span = tracer.startSpanFrom(InternalRequest.builder()
                    .name(SPAN_NAME)
                    .attributes(attributes)
                    .build());
            // A null span from the tracer is treated like no tracer at all.
            return span == null ? NOOP : new EvalSpan(tracer, span);
        } catch (RuntimeException e) {
            return NOOP;
        }
    }

    /** Completes the span with the PDP answer. */
    void endWithDecision(String decision, List<GaplAuthzPolicy.MatchedPolicySummary> matched,
            List<String> reasonAnnotations, long evaluationDurationNs) {
        // The first terminal call wins; a later cancel after a decision, or a second decision,
        // does nothing.
        if (skipEnd()) {
            return;
        }
        try {
            // decision must be non-null. Locale.ROOT keeps "FORBID" as "forbid" under locales such
            // as Turkish, where default lowercasing changes the I.
            span.withAttribute(ATTR_DECISION, decision.toLowerCase(Locale.ROOT));
            String kind = decisionKind(decision);
            if (kind != null) {
                span.withAttribute(ATTR_DECISION_KIND, kind);
            }
            if (!matched.isEmpty()) {
                // Policy ids are joined in match order, e.g. p1 and p2 give "p1,p2".
                span.withAttribute(ATTR_MATCHED_POLICIES,
                        matched.stream().map(GaplAuthzPolicy.MatchedPolicySummary::policyId)
                                .collect(Collectors.joining(",")));
            }
            if (!reasonAnnotations.isEmpty()) {
                span.withAttribute(ATTR_REASON, String.join("|", reasonAnnotations));
            }
            // Recorded on every decision, even when the reply gave zero.
            span.withAttribute(ATTR_EVAL_DURATION_NS, evaluationDurationNs);
            tracer.end(span);
        } catch (RuntimeException e) {
            // Tracing failures are ignored.
        }
    }

    /** Terminates the span for a no-snapshot permit. */
    void endNoSnapshotPermit() {
        if (skipEnd()) {
            return;
        }
        try {
            // Marks the permit granted without a snapshot; the failure label matches failureKind's
            // 503 mapping.
            span.withAttribute(ATTR_DECISION, "permit_no_snapshot")
                    .withAttribute(ATTR_FAILURE, "no_snapshot");
            tracer.end(span);
        } catch (RuntimeException e) {
            // Tracing failures are ignored.
        }
    }

    /** Terminates the span as an error, recording the failure kind. */
    void endOnError(Throwable t) {
        if (skipEnd()) {
            return;
        }
        try {
            span.withAttribute(ATTR_FAILURE, failureKind(t));
            // Passes the throwable itself so the tracer can record the exception, not just a
            // message.
            tracer.endOnError(span, t);
        } catch (RuntimeException e) {
            // Tracing failures are ignored.
        }
    }

    /** Terminates the span as an error with the message "cancelled". */
    void endCancelled() {
        if (skipEnd()) {
            return;
        }
        try {
            tracer.endOnError(span, "cancelled");
        } catch (RuntimeException e) {
            // Tracing failures are ignored.
        }
    }

    private boolean skipEnd() {
        // The null check comes first, so the shared NOOP never flips its flag and stays inert for
        // every request.
        return span == null || !ended.compareAndSet(false, true);
    }

    /** Kind label for an explicit denial vs a default deny; null otherwise. */
    private static String decisionKind(String decision) {
        // PERMIT and unknown verdicts get no kind attribute.
        return switch (decision) {
            case "FORBID" -> DECISION_KIND_EXPLICIT_FORBID;
            case "NOT_APPLICABLE" -> DECISION_KIND_DEFAULT_DENY;
            default -> null;
        };
    }

    /** Maps an evaluation failure to a failure kind label. */
    static String failureKind(Throwable t) {
        if (t instanceof ReplyException re) {
            return switch (re.failureType()) {
                case TIMEOUT -> "timeout";
                case NO_HANDLERS -> "no_handlers";
                // For recipient failures the PDP's reply code picks the label: 503 no_snapshot,
                // 400 bad_request, 500 engine_error, and any other code pdp_failure.
                case RECIPIENT_FAILURE -> switch (re.failureCode()) {
                    case 503 -> "no_snapshot";
                    case 400 -> "bad_request";
                    case 500 -> "engine_error";
                    default -> "pdp_failure";
                };
                default -> "pdp_failure";
            };
        }
        // Any non-event-bus throwable is counted as a gateway-side failure.
        return "internal_error";
    }

    /** Adds the attribute only when the value is not blank. */
    private static void putIfNotBlank(Map<String, String> attributes, String key, String value) {
        if (value != null && !value.isBlank()) {
            attributes.put(key, value);
        }
    }
}
