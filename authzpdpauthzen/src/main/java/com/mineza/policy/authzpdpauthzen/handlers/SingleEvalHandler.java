/*
 * Handles one AuthZEN evaluation request at the gateway. The request body is decoded to JSON and
 * mapped to evaluation parameters through the configured body mapping, then sent to the PDP
 * evaluator with the environment, organization and API attributes. A PDP reply becomes an AuthZEN
 * decision body, an audit log line and a decision report. Evaluation errors are propagated
 * (interruptions), permitted when the evaluator allows cold-start permits, or turned into a failed
 * decision or an error status chosen from configuration. Decode and mapping failures answer 400
 * before the evaluator is ever called.
 */
package com.mineza.policy.authzpdpauthzen.handlers;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;
import com.mineza.policy.authzpdpauthzen.mapper.AuthZenResponseMapper;
import com.mineza.policy.authzpdpauthzen.mapper.MatchedPolicySummary;
import com.mineza.policy.authzpdpauthzen.params.EvalParams;
import com.mineza.policy.authzpdpauthzen.params.EvalWireBuilder;
import com.mineza.policy.authzpdpauthzen.report.AuthzDecisionReportFactory;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class SingleEvalHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(SingleEvalHandler.class);

    private static final String DECISION_PERMIT = "PERMIT";

    private final AuthzPdpAuthzenPolicyConfiguration configuration;
    private final PdpEvaluator evaluator;

    public SingleEvalHandler(AuthzPdpAuthzenPolicyConfiguration configuration, Vertx vertx) {
        // A null configuration is replaced by a default instance so later configuration reads
        // always have an object; the evaluator is built on that same instance.
        this.configuration = configuration == null ? new AuthzPdpAuthzenPolicyConfiguration() : configuration;
        this.evaluator = new PdpEvaluator(this.configuration, vertx);
    }

    public Completable handle(HttpPlainExecutionContext ctx) {
        // bodyOrEmpty lets a request without a body still reach handleBody, where decoding decides
        // whether it is acceptable.
        return ctx.request().bodyOrEmpty().flatMapCompletable(buffer -> handleBody(ctx, buffer));
    }

    Completable handleBody(HttpPlainExecutionContext ctx, Buffer buffer) {
        JsonObject root;
        // A decode failure ends the request with 400 and the exception message; nothing is
        // evaluated or audited.
        try {
            root = RequestBodies.decode(buffer);
        } catch (InvalidBodyException ex) {
            return AuthzenResponses.error(ctx, 400, ex.getMessage());
        }
        return handleParsed(ctx, root);
    }

    Completable handleParsed(HttpPlainExecutionContext ctx, JsonObject root) {
        EvalParams params;
        try {
            // Field extraction follows configuration.getBodyMapping(); a missing or invalid field
            // also ends in 400 rather than an evaluation.
            params = parseAuthzenBody(ctx.request().id(), root);
        } catch (InvalidBodyException ex) {
            return AuthzenResponses.error(ctx, 400, ex.getMessage());
        }
        return evaluate(ctx, params);
    }

    private Completable evaluate(HttpPlainExecutionContext ctx, EvalParams params) {
        // The environment, organization and API ids come from context attributes and travel in the
        // wire message next to the parsed parameters.
        JsonObject wire = EvalWireBuilder.buildV2(
            params, AuthzDecisionReportFactory.stringAttr(ctx, "gravitee.attribute.environment"),
            AuthzDecisionReportFactory.stringAttr(ctx, "gravitee.attribute.organization"),
            AuthzDecisionReportFactory.stringAttr(ctx, "gravitee.attribute.api")
        );
        return evaluateAndHandle(ctx, params, wire);
    }

    private Completable evaluateAndHandle(HttpPlainExecutionContext ctx, EvalParams params, JsonObject wire) {
        // onErrorResumeNext sits after flatMapCompletable, so an error raised while handling a
        // successful reply also ends up in handleEvalError, not only evaluator failures.
        return evaluator.evaluate(wire)
            .flatMapCompletable(reply -> handleReply(ctx, reply, params))
            .onErrorResumeNext(err -> handleEvalError(ctx, params, err));
    }

    private Completable handleEvalError(HttpPlainExecutionContext ctx, EvalParams params, Throwable err) {
        // Interruptions are rethrown unchanged, so no audit line, report or response is produced
        // for them.
        if (isInterruption(err)) {
            return Completable.error(err);
        }
        // The cold-start permit is audited as PERMIT_NO_SNAPSHOT with zero duration, reported as
        // not-ready with the permitted flag true, and answered with decision true and reason
        // "cold-start".
        if (evaluator.permitsWhileNotReady(err)) {
            ctx.withLogger(log).warn("Authz PDP cold-start: permitting request (no snapshot yet, requestId={})", params.requestId());
            audit(params.requestId(), ctx, params.subjectType(), params.subjectId(),
                params.action(), params.resourceType(), params.resourceId(),
                "PERMIT_NO_SNAPSHOT", List.of(), List.of("PDP snapshot not yet loaded; permitted by config"), 0L);
            AuthzDecisionReportFactory.notReady(ctx, params, true);
            return AuthzenResponses.ok(ctx, AuthZenResponseMapper.buildDecisionBody(true, "cold-start", List.of()));
        }
        // Both values are taken before auditing so the report kind and the status below use the
        // same classification of the error.
        boolean isNoSnapshot = PdpEvaluator.isNoSnapshot(err);
        String reason = PdpEvaluator.failureReason(err);
        auditError(ctx, params, err);
        if (isNoSnapshot) {
            AuthzDecisionReportFactory.notReady(ctx, params, false);
        } else {
            AuthzDecisionReportFactory.failed(ctx, params, err, false);
        }
        // A missing snapshot uses the cold-start status, any other failure the unavailable status.
        // With 200 the client gets a normal body with decision false and the failure reason; with,
        // say, 503 it gets an error response carrying the reason as message.
        int status = isNoSnapshot ? configuration.getColdStartStatus() : configuration.getUnavailableStatus();
        if (status == 200) {
            return AuthzenResponses.failedDecision(ctx, AuthZenResponseMapper.buildDecisionBody(false, reason, List.of()), reason);
        }
        return AuthzenResponses.error(ctx, status, reason);
    }

    private void auditError(HttpPlainExecutionContext ctx, EvalParams params, Throwable err) {
        audit(params.requestId(), ctx, params.subjectType(), params.subjectId(),
            params.action(), params.resourceType(), params.resourceId(),
            "ERROR", List.of(), List.of(err.getClass().getSimpleName() + ":" + (err.getMessage() == null ? "" : err.getMessage())), 0L);
    }

    private Completable handleReply(HttpPlainExecutionContext ctx, Message<JsonObject> reply, EvalParams params) {
        JsonObject body = reply.body();
        // A null body or missing decision counts as NOT_APPLICABLE, which is not a permit and,
        // without annotations, yields the reason "no matching policy".
        String decision = body == null ? "NOT_APPLICABLE" : body.getString("decision", "NOT_APPLICABLE");
        List<MatchedPolicySummary> matched = AuthZenResponseMapper.parseMatched(body);
        List<String> reasonAnnotations = AuthZenResponseMapper.parseReasonAnnotations(body);
        audit(params.requestId(), ctx, params.subjectType(), params.subjectId(),
            params.action(), params.resourceType(), params.resourceId(),
            decision, matched, reasonAnnotations,
            body == null ? 0L : body.getLong("evaluationDurationNs", 0L));
        // Only the exact string "PERMIT" grants access; "DENY", lowercase "permit" or anything
        // else is returned as decision false.
        boolean permit = DECISION_PERMIT.equals(decision);
        String reason = AuthZenResponseMapper.reasonFor(decision, reasonAnnotations);
        AuthzDecisionReportFactory.decided(ctx, params, body, permit);
        return AuthzenResponses.ok(ctx, AuthZenResponseMapper.buildDecisionBody(permit, reason, matched));
    }

    /**
     * Decodes the buffer and delegates to the JSON overload, so both decoding and field errors
     * surface as InvalidBodyException.
     */
    EvalParams parseAuthzenBody(String requestId, Buffer body) throws InvalidBodyException {
        return parseAuthzenBody(requestId, RequestBodies.decode(body));
    }

    EvalParams parseAuthzenBody(String requestId, JsonObject root) throws InvalidBodyException {
        return BodyFields.of(root).evalParams(requestId, configuration.getBodyMapping());
    }

    /**
     * Walks the whole cause chain and matches class names by substring, so an interruption wrapped
     * at any depth is detected, as is any class whose name contains either fragment.
     */
    private static boolean isInterruption(Throwable err) {
        Throwable cursor = err;
        while (cursor != null) {
            String name = cursor.getClass().getName();
            if (name.contains("InterruptionFailureException") || name.contains("InterruptionException")) {
                return true;
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    private void audit(String requestId, HttpPlainExecutionContext ctx, String principalType, String principal,
                       String action, String resourceType, String resource,
                       String decision, List<MatchedPolicySummary> matched, List<String> reasons, long durationNs) {
        // Audit work is skipped entirely when decision logging is off or INFO is disabled, so the
        // joins and attribute lookups below cost nothing then.
        if (!configuration.isDecisionLoggingEnabled() || !log.isInfoEnabled()) {
            return;
        }
        // Policy ids are joined with commas and reasons with pipes, so reasons ["a","b"] log as
        // reason="a|b" and an empty list logs as reason="".
        String matchedIds = matched.stream().map(MatchedPolicySummary::policyId).collect(Collectors.joining(","));
        String reason = reasons.isEmpty() ? "" : String.join("|", reasons);
        String envId = AuthzDecisionReportFactory.stringAttr(ctx, "gravitee.attribute.environment");
        String orgId = AuthzDecisionReportFactory.stringAttr(ctx, "gravitee.attribute.organization");
        String apiId = AuthzDecisionReportFactory.stringAttr(ctx, "gravitee.attribute.api");
        ctx.withLogger(log).info(
            "authz decision requestId={} env={} org={} apiId={} subject={}::\"{}\" action={} resource={}::\"{}\" decision={} matchedPolicies=[{}] reason=\"{}\" durationNs={}",
            requestId, envId, orgId, apiId,
            principalType, principal, action, resourceType, resource,
            decision, matchedIds, reason, durationNs
        );
    }
}
