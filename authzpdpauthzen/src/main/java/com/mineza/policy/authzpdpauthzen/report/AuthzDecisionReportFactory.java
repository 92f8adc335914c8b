/*
 * Turns each PDP evaluation into one DecisionReport. decided maps a PDP reply, while notReady and
 * failed build reports with no answer through unanswered. All three start from base, which takes
 * gateway, organization, environment, API, plan and application ids from the context and identity
 * fields from EvalParams. All three pass through report, which emits only when a ReporterService
 * component is present. The enforced field follows the caller's permit flag, not the PDP's
 * verdict.
 */
package com.mineza.policy.authzpdpauthzen.report;

import com.mineza.policy.authzpdpauthzen.mapper.AuthZenResponseMapper;
import com.mineza.policy.authzpdpauthzen.params.EvalParams;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.node.api.Node;
import io.gravitee.reporter.api.v4.report.DecisionReport;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds one DecisionReport per evaluation (a PDP answer, a PDP not yet ready, or a failed call) and hands it
 * to the reporter service when the gateway has one.
 */
public final class AuthzDecisionReportFactory {

    /**
     * This is the fallback for gateway, organization, environment and API ids that are missing or
     * blank.
     */
    private static final String DEFAULT_ATTRIBUTE = "DEFAULT";
    private static final String DEFAULT_DECISION_POINT_ID = "default";
    private static final String UNKNOWN_DECISION_POINT_VERSION = "0";

    private AuthzDecisionReportFactory() {}

    /** A gateway attribute as a string; "" when it is absent or unreadable. */
    public static String stringAttr(HttpPlainExecutionContext ctx, String name) {
        // Any runtime failure while reading an attribute yields "", so reporting cannot break the
        // request.
        try {
            Object value = ctx.getAttribute(name);
            return value == null ? "" : value.toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * reply may be null. The report then reads NOT_APPLICABLE, point "default", version "0" and no
     * duration. Otherwise, version is the policyGeneration when present (42 gives "42"), and
     * matched rules keep id, name and effect, with blanks turned to null.
     */
    public static void decided(HttpPlainExecutionContext ctx, EvalParams params, JsonObject reply, boolean permit) {
        String decision = reply == null ? "NOT_APPLICABLE" : reply.getString("decision", "NOT_APPLICABLE");
        String targetPdpId = reply == null ? null : reply.getString("targetPdpId");
        report(
            ctx,
            base(ctx, params, permit)
                .decisionPointId(targetPdpId == null || targetPdpId.isBlank() ? DEFAULT_DECISION_POINT_ID : targetPdpId)
                .decisionPointVersion(
                    reply == null || !reply.containsKey("policyGeneration")
                        ? UNKNOWN_DECISION_POINT_VERSION
                        : String.valueOf(reply.getLong("policyGeneration", 0L))
                )
                .status(DecisionReport.Status.SUCCESS)
                .verdict(decision)
                .outcome(
                    switch (decision) {
                        // Only PERMIT and FORBID give a definite outcome. Any other verdict, such
                        // as NOT_APPLICABLE, becomes INDETERMINATE with cause NOT_APPLICABLE.
                        case "PERMIT" -> DecisionReport.Outcome.ALLOW;
                        case "FORBID" -> DecisionReport.Outcome.DENY;
                        default -> DecisionReport.Outcome.INDETERMINATE;
                    }
                )
                .indeterminateCause("PERMIT".equals(decision) || "FORBID".equals(decision) ? null : DecisionReport.IndeterminateCause.NOT_APPLICABLE)
                .matchedRules(
                    AuthZenResponseMapper.parseMatched(reply)
                        .stream()
                        .map(matched -> new DecisionReport.MatchedRule(
                            blankToNull(matched.policyId()),
                            blankToNull(matched.policyName()),
                            null,
                            blankToNull(matched.effect()),
                            Map.of()
                        ))
                        .toList()
                )
                .reasons(AuthZenResponseMapper.parseReasonAnnotations(reply))
                .durationNanos(reply == null ? null : reply.getLong("evaluationDurationNs"))
        );
    }

    /** The PDP has no snapshot yet; {@code permitted} when the request was let through all the same. */
    public static void notReady(HttpPlainExecutionContext ctx, EvalParams params, boolean permitted) {
        // The report is marked ERROR and INDETERMINATE, with cause NOT_READY and no error type.
        report(ctx, unanswered(ctx, params, permitted).indeterminateCause(DecisionReport.IndeterminateCause.NOT_READY));
    }

    public static void failed(HttpPlainExecutionContext ctx, EvalParams params, Throwable cause, boolean permitted) {
        // Only a Vert.x ReplyException carries a failure type. TIMEOUT maps to cause TIMEOUT and
        // "evaluation_timeout". NO_HANDLERS maps to cause ERROR and "pdp_unavailable". Every other
        // failure, including one that is not a ReplyException, maps to cause ERROR and
        // "evaluation_failed".
        ReplyFailure failure = cause instanceof ReplyException re ? re.failureType() : null;
        report(
            ctx,
            unanswered(ctx, params, permitted)
                .indeterminateCause(failure == ReplyFailure.TIMEOUT ? DecisionReport.IndeterminateCause.TIMEOUT : DecisionReport.IndeterminateCause.ERROR)
                .errorType(
                    failure == ReplyFailure.TIMEOUT
                        ? "evaluation_timeout"
                        : failure == ReplyFailure.NO_HANDLERS ? "pdp_unavailable" : "evaluation_failed"
                )
        );
    }

    private static DecisionReport.DecisionReportBuilder<?, ?> unanswered(HttpPlainExecutionContext ctx, EvalParams params, boolean permitted) {
        // This is the shared shell for reports with no PDP answer: default decision point, version
        // "0", status ERROR, outcome INDETERMINATE, no matched rules, no reasons and no verdict.
        return base(ctx, params, permitted)
            .decisionPointId(DEFAULT_DECISION_POINT_ID)
            .decisionPointVersion(UNKNOWN_DECISION_POINT_VERSION)
            .status(DecisionReport.Status.ERROR)
            .outcome(DecisionReport.Outcome.INDETERMINATE)
            .matchedRules(List.of())
            .reasons(List.of());
    }

    private static DecisionReport.DecisionReportBuilder<?, ?> base(HttpPlainExecutionContext ctx, EvalParams params, boolean permitted) {
        // gatewayId comes from the Node component, or "DEFAULT" when there is no node or its id is
        // missing or blank. Organization, environment and API also fall back to "DEFAULT", but a
        // blank plan or application becomes null. Each report gets a fresh random event id and the
        // current time.
        Node node = ctx.getComponent(Node.class);
        return DecisionReport.builder()
            .timestamp(System.currentTimeMillis())
            .gatewayId(node == null || node.id() == null || node.id().isBlank() ? DEFAULT_ATTRIBUTE : node.id())
            .organizationId(orDefault(stringAttr(ctx, "gravitee.attribute.organization")))
            .environmentId(orDefault(stringAttr(ctx, "gravitee.attribute.environment")))
            .apiId(orDefault(stringAttr(ctx, "gravitee.attribute.api")))
            .planId(blankToNull(stringAttr(ctx, "gravitee.attribute.plan")))
            .applicationId(blankToNull(stringAttr(ctx, "gravitee.attribute.application")))
            .eventId(UUID.randomUUID().toString())
            .phase(DecisionReport.Phase.RESOLVED)
            .decisionPointType("authz")
            .caller("authzen")
            .requestId(params.requestId())
            .subjectType(params.subjectType())
            .subjectId(params.subjectId())
            .action(params.action())
            .resourceType(params.resourceType())
            .resourceId(params.resourceId())
            .enforced(permitted ? DecisionReport.Enforced.ALLOW : DecisionReport.Enforced.DENY);
    }

    private static void report(HttpPlainExecutionContext ctx, DecisionReport.DecisionReportBuilder<?, ?> report) {
        // The report is built only when a reporter exists, so without one nothing is built or
        // sent.
        ReporterService reporterService = ctx.getComponent(ReporterService.class);
        if (reporterService != null) {
            reporterService.report(report.build());
        }
    }

    private static String orDefault(String value) {
        // stringAttr never returns null, so only blankness needs checking here.
        return value.isBlank() ? DEFAULT_ATTRIBUTE : value;
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
