/*
 * Builds the Gravitee decision reports for one authorization evaluation, in three shapes: a
 * decision taken from the PDP reply, a "not ready" case, and a failed evaluation. Each public
 * builder starts from base(), which fills the request-wide fields from context attributes, the
 * gateway node, the tracer and the EvalParams, then adds decision-point id and version, status,
 * outcome and details. A null reply or missing reply keys fall back to "default", "0", empty lists
 * or null. Context lookups catch runtime exceptions and fall back to null or DEFAULT, so a lookup
 * failure does not stop the report from being built.
 */
package com.mineza.policy.authzpep;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.gravitee.node.api.Node;
import io.gravitee.reporter.api.v4.report.DecisionReport;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class AuthzDecisionReportFactory {

    /**
     * Stands in for organization, environment, API and gateway ids when they are absent or blank;
     * plan and application ids stay null instead.
     */
    private static final String DEFAULT_ATTRIBUTE = "DEFAULT";
    private static final String DEFAULT_DECISION_POINT_ID = "default";
    private static final String UNKNOWN_DECISION_POINT_VERSION = "0";
    private static final String ACTOR_TYPE_AGENT = "AgentIdentity";
    private static final String DECISION_PERMIT = "PERMIT";
    private static final String DECISION_FORBID = "FORBID";
    private static final String ERROR_TYPE_EVALUATION_TIMEOUT = "evaluation_timeout";
    private static final String ERROR_TYPE_PDP_UNAVAILABLE = "pdp_unavailable";
    private static final String ERROR_TYPE_EVALUATION_FAILED = "evaluation_failed";

    /**
     * Status is SUCCESS for any verdict the PDP returned. The decision string must not be null,
     * because the string switches in outcomeFor and indeterminateCauseFor throw on null. For
     * example, "PERMIT" gives ALLOW with no cause, "FORBID" gives DENY with no cause, and
     * "NOT_APPLICABLE" gives INDETERMINATE with cause NOT_APPLICABLE.
     */
    DecisionReport decided(
            HttpExecutionContext ctx,
            GaplAuthzPolicy.EvalParams params,
            JsonObject reply,
            String decision,
            DecisionReport.Enforced enforced) {
        return base(ctx, params)
                .decisionPointId(targetPdpId(reply))
                .decisionPointVersion(policyGeneration(reply))
                .enforced(enforced)
                .status(DecisionReport.Status.SUCCESS)
                .verdict(decision)
                .outcome(outcomeFor(decision))
                .indeterminateCause(indeterminateCauseFor(decision))
                .matchedRules(matchedRules(reply))
                .reasons(reasonAnnotations(reply))
                .durationNanos(evaluationDurationNs(reply))
                .build();
    }

    /**
     * No reply exists here, so the decision point id and version are the fixed fallbacks, and no
     * errorType or duration is set.
     */
    DecisionReport notReady(HttpExecutionContext ctx, GaplAuthzPolicy.EvalParams params, DecisionReport.Enforced enforced) {
        return base(ctx, params)
                .decisionPointId(DEFAULT_DECISION_POINT_ID)
                .decisionPointVersion(UNKNOWN_DECISION_POINT_VERSION)
                .enforced(enforced)
                .status(DecisionReport.Status.ERROR)
                .outcome(DecisionReport.Outcome.INDETERMINATE)
                .indeterminateCause(DecisionReport.IndeterminateCause.NOT_READY)
                .matchedRules(List.of())
                .reasons(List.of())
                .build();
    }

    /**
     * The cause decides both the indeterminate cause and the error type. A ReplyException with
     * TIMEOUT gives TIMEOUT and "evaluation_timeout". One with NO_HANDLERS gives ERROR and
     * "pdp_unavailable". Any other throwable gives ERROR and "evaluation_failed".
     */
    DecisionReport failed(
            HttpExecutionContext ctx,
            GaplAuthzPolicy.EvalParams params,
            Throwable cause,
            DecisionReport.Enforced enforced) {
        return base(ctx, params)
                .decisionPointId(DEFAULT_DECISION_POINT_ID)
                .decisionPointVersion(UNKNOWN_DECISION_POINT_VERSION)
                .enforced(enforced)
                .status(DecisionReport.Status.ERROR)
                .outcome(DecisionReport.Outcome.INDETERMINATE)
                .indeterminateCause(isTimeout(cause) ? DecisionReport.IndeterminateCause.TIMEOUT : DecisionReport.IndeterminateCause.ERROR)
                .errorType(errorTypeFor(cause))
                .matchedRules(List.of())
                .reasons(List.of())
                .build();
    }

    /**
     * Returns the builder unbuilt so each caller adds its own outcome fields. Each call draws a
     * fresh random eventId and the current wall-clock timestamp, so two reports for the same
     * request still differ.
     */
    private DecisionReport.DecisionReportBuilder<?, ?> base(HttpExecutionContext ctx, GaplAuthzPolicy.EvalParams params) {
        // A missing or blank agent attribute gives a null actorId, and actorType is then left null
        // as well.
        String actorId = attribute(ctx, "gravitee.attribute.agent");
        return DecisionReport.builder()
                .timestamp(System.currentTimeMillis())
                .gatewayId(gatewayId(ctx))
                .organizationId(attributeOrDefault(ctx, "gravitee.attribute.organization"))
                .environmentId(attributeOrDefault(ctx, "gravitee.attribute.environment"))
                .apiId(attributeOrDefault(ctx, "gravitee.attribute.api"))
                .planId(attribute(ctx, "gravitee.attribute.plan"))
                .applicationId(attribute(ctx, "gravitee.attribute.application"))
                .eventId(UUID.randomUUID().toString())
                .phase(DecisionReport.Phase.RESOLVED)
                .decisionPointType("authz")
                .caller("pep")
                .requestId(params.requestId())
                .subjectType(params.subjectType())
                .subjectId(params.subjectId())
                .actorType(actorId == null ? null : ACTOR_TYPE_AGENT)
                .actorId(actorId)
                .action(params.action())
                .resourceType(params.resourceType())
                .resourceId(params.resourceId())
                .conversationId(GaplAuthzPolicy.conversationId(ctx))
                .traceId(traceId(ctx));
    }

    private static DecisionReport.Outcome outcomeFor(String decision) {
        return switch (decision) {
            case DECISION_PERMIT -> DecisionReport.Outcome.ALLOW;
            case DECISION_FORBID -> DecisionReport.Outcome.DENY;
            default -> DecisionReport.Outcome.INDETERMINATE;
        };
    }

    private static DecisionReport.IndeterminateCause indeterminateCauseFor(String decision) {
        return switch (decision) {
            case DECISION_PERMIT, DECISION_FORBID -> null;
            default -> DecisionReport.IndeterminateCause.NOT_APPLICABLE;
        };
    }

    /**
     * A missing, null or blank targetPdpId becomes "default".
     */
    private static String targetPdpId(JsonObject reply) {
        String value = reply == null ? null : reply.getString("targetPdpId");
        return value == null || value.isBlank() ? DEFAULT_DECISION_POINT_ID : value;
    }

    /**
     * A present key whose value is null falls back to 0 through getLong's default, so it reports
     * "0" just like an absent key; 42 reports "42".
     */
    private static String policyGeneration(JsonObject reply) {
        if (reply == null || !reply.containsKey("policyGeneration")) {
            return UNKNOWN_DECISION_POINT_VERSION;
        }
        return String.valueOf(reply.getLong("policyGeneration", 0L));
    }

    /**
     * Null when the reply or the key is missing, so the report carries no duration instead of
     * zero.
     */
    private static Long evaluationDurationNs(JsonObject reply) {
        return reply == null ? null : reply.getLong("evaluationDurationNs");
    }

    /**
     * Null array entries are skipped, so the list can be shorter than the array. Id, name and
     * effect turn blank into null, but policyRevision is copied as it is. Each rule gets an empty
     * attribute map.
     */
    private static List<DecisionReport.MatchedRule> matchedRules(JsonObject reply) {
        JsonArray matchedPolicies = reply == null ? null : reply.getJsonArray("matchedPolicies");
        if (matchedPolicies == null || matchedPolicies.isEmpty()) {
            return List.of();
        }
        List<DecisionReport.MatchedRule> rules = new ArrayList<>(matchedPolicies.size());
        for (int i = 0; i < matchedPolicies.size(); i++) {
            JsonObject matchedPolicy = matchedPolicies.getJsonObject(i);
            if (matchedPolicy == null) {
                continue;
            }
            rules.add(new DecisionReport.MatchedRule(
                    blankToNull(matchedPolicy.getString("policyId")),
                    blankToNull(matchedPolicy.getString("policyName")),
                    matchedPolicy.getString("policyRevision"),
                    blankToNull(matchedPolicy.getString("effect")),
                    Map.of()));
        }
        return rules;
    }

    /**
     * Keeps the reply's order and drops null or blank annotations; for example ["a", "", null,
     * "b"] yields ["a", "b"].
     */
    private static List<String> reasonAnnotations(JsonObject reply) {
        JsonArray annotations = reply == null ? null : reply.getJsonArray("reasonAnnotations");
        if (annotations == null || annotations.isEmpty()) {
            return List.of();
        }
        List<String> reasons = new ArrayList<>(annotations.size());
        for (int i = 0; i < annotations.size(); i++) {
            String reason = annotations.getString(i);
            if (reason != null && !reason.isBlank()) {
                reasons.add(reason);
            }
        }
        return reasons;
    }

    /**
     * A missing tracer or a runtime exception from the tracer yields null, so the report is still
     * built.
     */
    private static String traceId(HttpExecutionContext ctx) {
        try {
            Tracer tracer = ctx.getTracer();
            return tracer == null ? null : tracer.traceId();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean isTimeout(Throwable t) {
        return t instanceof ReplyException re && re.failureType() == ReplyFailure.TIMEOUT;
    }

    private static String errorTypeFor(Throwable cause) {
        if (!(cause instanceof ReplyException re)) {
            return ERROR_TYPE_EVALUATION_FAILED;
        }
        return switch (re.failureType()) {
            case TIMEOUT -> ERROR_TYPE_EVALUATION_TIMEOUT;
            case NO_HANDLERS -> ERROR_TYPE_PDP_UNAVAILABLE;
            default -> ERROR_TYPE_EVALUATION_FAILED;
        };
    }

    /**
     * Uses toString on any attribute type, and treats blank text like an absent attribute by
     * returning null.
     */
    private static String attribute(HttpExecutionContext ctx, String name) {
        try {
            Object value = ctx.getAttribute(name);
            return value == null || value.toString().isBlank() ? null : value.toString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String attributeOrDefault(HttpExecutionContext ctx, String name) {
        String value = attribute(ctx, name);
        // The blank check is a second guard, since attribute() already returns null for blank
        // values.
        return value == null || value.isBlank() ? DEFAULT_ATTRIBUTE : value;
    }

    /**
     * Reads the gateway node from the context's components; a missing node, a null or blank id, or
     * a lookup exception all give DEFAULT.
     */
    private static String gatewayId(HttpExecutionContext ctx) {
        try {
            Node node = ctx.getComponent(Node.class);
            String id = node == null ? null : node.id();
            return id == null || id.isBlank() ? DEFAULT_ATTRIBUTE : id;
        } catch (RuntimeException ignored) {
            return DEFAULT_ATTRIBUTE;
        }
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
