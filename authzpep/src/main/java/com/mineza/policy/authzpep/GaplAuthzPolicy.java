package com.mineza.policy.authzpep;

import io.gravitee.el.exceptions.ExpressionEvaluationException;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.EntityResolver;
import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.HttpRequest;
import io.gravitee.gateway.reactive.api.policy.Policy;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.reporter.api.v4.report.DecisionReport;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Builder;

import org.slf4j.Logger;

/**
 * GAPL policy PEP. Evaluates the configured fields via EL, assembles the engine
 * request via {@link EvalWireBuilder}, sends it to the PDP on the event bus address
 * {@code service:authz-pdp}, and branches on the decision. PERMIT completes
 * {@code onRequest}; anything else trips {@link HttpExecutionContext#interruptWith}
 * with the configured deny status and message.
 *
 * <p>Cold-start handling: when the PDP has no policy snapshot yet it fails with a
 * 503 recipient failure. Depending on the configured no-snapshot policy the request
 * is then permitted, retried until the maximum wait is reached, or denied with 503.</p>
 */
public class GaplAuthzPolicy implements Policy {

    private static final Logger log = NodeLoggerFactory.getLogger(GaplAuthzPolicy.class);

    private static final String POLICY_ID = "gapl-authz";
    private static final String FAILURE_KEY = "GAPL_AUTHZ";
    private static final String DECISION_PERMIT = "PERMIT";
    /** Execution-context attribute holding the MCP resource kind. */
    private static final String MCP_RESOURCE_TYPE_ATTRIBUTE = "mcp_resource_type";

    /**
     * Execution-context attributes for the conversation id and the resolved
     * agent identity.
     */
    static final String ATTR_CONVERSATION_ID = "gravitee.attribute.conversation.id";

    static final String ATTR_AGENT = "gravitee.attribute.agent";
    static final String ATTR_AGENT_CLIENT_ID = "gravitee.attribute.agent.client_id";
    static final String ATTR_AGENT_PROFILE = "gravitee.attribute.agent.profile";
    static final String ATTR_AGENT_ORIGIN = "gravitee.attribute.agent.origin";
    static final String ATTR_AGENT_CHAIN = "gravitee.attribute.agent.chain";

    private final GaplAuthzPolicyConfiguration configuration;
    private final AuthzDecisionReportFactory reportFactory = new AuthzDecisionReportFactory();

    /**
     * With a null configuration, the policy runs on the default settings.
     */
    public GaplAuthzPolicy(GaplAuthzPolicyConfiguration configuration) {
        // Fall back to the default configuration when none is given.
        this.configuration = configuration != null ? configuration : new GaplAuthzPolicyConfiguration();
    }

    @Override
    public String id() {
        return POLICY_ID;
    }

    @Override
    public Completable onRequest(HttpExecutionContext ctx) {
        // The defer gives each subscription its own builder, so re-subscribing never mixes values
        // from an earlier run into a new evaluation.
        return Completable.defer(() -> {
            var evaluated = EvaluatedExpressions.builder();

            // concatArray runs the evaluations one after another and fills the builder through
            // doOnSuccess. The inner defer on enforce matters: without it, evaluated.build() would
            // run at assembly time, before any field is set. An error other than an expression
            // failure stops the chain, and enforce never runs.
            return Completable
                .concatArray(
                    evaluate(ctx, configuration.getSubjectType())
                        .doOnSuccess(evaluated::subjectType)
                        .ignoreElement(),
                    evaluate(ctx, configuration.getSubjectExpr())
                        .doOnSuccess(evaluated::subjectId)
                        .ignoreElement(),
                    evaluate(ctx, configuration.getActionExpr())
                        .doOnSuccess(evaluated::action)
                        .ignoreElement(),
                    evaluate(ctx, configuration.getResourceType())
                        .doOnSuccess(evaluated::resourceType)
                        .ignoreElement(),
                    evaluate(ctx, configuration.getResourceExpr())
                        .doOnSuccess(evaluated::resourceId)
                        .ignoreElement(),
                    evaluatePropertyMap(ctx, configuration.getSubjectPropertiesExpr())
                        .doOnSuccess(evaluated::subjectProperties)
                        .ignoreElement(),
                    evaluatePropertyMap(ctx, configuration.getActionPropertiesExpr())
                        .doOnSuccess(evaluated::actionProperties)
                        .ignoreElement(),
                    evaluatePropertyMap(ctx, configuration.getResourcePropertiesExpr())
                        .doOnSuccess(evaluated::resourceProperties)
                        .ignoreElement(),
                    evaluatePropertyMap(ctx, configuration.getContextExpr())
                        .doOnSuccess(evaluated::contextExpressions)
                        .ignoreElement()
                )
                .andThen(Completable.defer(() -> enforce(ctx, evaluated.build())));
        });
    }

    /** Enforce over the evaluated typed fields. */
    private Completable enforce(HttpExecutionContext ctx, EvaluatedExpressions evaluated) {
        String requestId = ctx.request().id();

        String subjectType = evaluated.subjectType();
        String subjectId = evaluated.subjectId();
        String action = evaluated.action();
        String resourceType = evaluated.resourceType();
        String resourceId = evaluated.resourceId();

        EntityResolver entityResolver = ctx.entityResolver();
        if (entityResolver != null) {
            // When an entity resolver exists, action and resourceId are rewritten using the MCP
            // resource kind attribute. The subject and the resource type are left as evaluated.
            String resourceKind = ctx.getAttribute(MCP_RESOURCE_TYPE_ATTRIBUTE);
            action = entityResolver.resolve(resourceKind, action);
            resourceId = entityResolver.resolve(resourceKind, resourceId);
        }

        Map<String, Object> subjectProperties = evaluated.subjectProperties();
        Map<String, Object> actionProperties = evaluated.actionProperties();
        Map<String, Object> resourceProperties = evaluated.resourceProperties();
        Map<String, Object> contextExpressions = evaluated.contextExpressions();
        // Gateway scope (env, org, api) comes from the platform attributes and,
        // when present, overrides any context expression of the same name.
        String environmentId = stringAttr(ctx, "gravitee.attribute.environment");
        String organizationId = stringAttr(ctx, "gravitee.attribute.organization");
        String apiId = stringAttr(ctx, "gravitee.attribute.api");
        // Resolving the agent also sets the gravitee.attribute.agent.* attributes. That happens
        // before evaluation, so the decision log line can read the agent attribute.
        AgentIdentityResolver.ResolvedAgent agent = resolvedAgent(ctx);
        Map<String, Object> context = mergeContext(
            requestId,
            contextExpressions,
            environmentId,
            organizationId,
            apiId,
            agent,
            conversationId(ctx),
            configuration.getNoSnapshotPolicy() == GaplAuthzPolicyConfiguration.NoSnapshotPolicy.PERMIT
        );

        EvalParams params = new EvalParams(
            requestId,
            subjectType,
            subjectId,
            subjectProperties,
            action,
            actionProperties,
            resourceType,
            resourceId,
            resourceProperties,
            context
        );

        // The wire request is built once and the same JsonObject is re-sent on every retry.
        return evaluateAndHandle(ctx, params, EvalWireBuilder.buildV2(params));
    }

    /**
     * Build the merged evaluation context: the {@code requestId}, the resolved
     * {@code agent} / {@code agent_origin} / {@code agent_chain} entity references
     * (agent calls only), the evaluated context expressions, the {@code caller}
     * marker, the gateway scope (env, org, api), the conversation id and the
     * cold-start fail-open flag.
     */
    static Map<String, Object> mergeContext(
        String requestId,
        Map<String, Object> contextExpressions,
        String environmentId,
        String organizationId,
        String apiId,
        AgentIdentityResolver.ResolvedAgent agent,
        String conversationId,
        boolean failOpen
    ) {
        // HashMap (not Map.of): several entries are optional.
        Map<String, Object> merged = new HashMap<>();
        merged.put("requestId", requestId);
        if (agent != null) {
            // The agent enters the context as a typed AgentIdentity entity reference.
            merged.put("agent", entityRef(agent.entityId()));
            // Who the agent acts for, only when present.
            if (agent.originEntityId() != null && !agent.originEntityId().isBlank()) {
                merged.put("agent_origin", entityRef(agent.originEntityId()));
            }
            // The delegation chain as a list of entity references, only when non-empty.
            if (agent.chain() != null && !agent.chain().isEmpty()) {
                merged.put("agent_chain", agent.chain().stream().map(GaplAuthzPolicy::entityRef).toList());
            }
        }
        // Merge order sets precedence. Context expressions are added after requestId and the agent
        // references, so a context expression named "requestId", "agent", "agent_origin" or
        // "agent_chain" replaces them. "caller" is always "pep". The scope keys and the
        // conversation id replace a same-named expression only when their value is non-blank.
        // "noSnapshotPolicy" is replaced only when failOpen is true.
        merged.putAll(contextExpressions);
        // The caller marker. Set after merging contextExpressions to pin it.
        merged.put("caller", "pep");
        putIfPresent(merged, "environmentId", environmentId);
        putIfPresent(merged, "organizationId", organizationId);
        putIfPresent(merged, "apiId", apiId);
        // The conversation id, for conversation-scoped rules.
        putIfPresent(merged, "conversationId", conversationId);
        // Cold-start: tell the PDP to permit when no snapshot exists yet.
        if (failOpen) {
            merged.put("noSnapshotPolicy", "permit");
        }
        return merged;
    }

    /** Wrap an AgentIdentity id as a typed entity reference (the {@code __entity} envelope). */
    static Map<String, Object> entityRef(String entityId) {
        // Map.of rejects null, so entityId must be non-null.
        return Map.<String, Object>of("__entity", Map.<String, Object>of("type", "AgentIdentity", "id", entityId));
    }

    private static void putIfPresent(Map<String, Object> target, String key, String value) {
        if (value != null && !value.isBlank()) {
            target.put(key, value);
        }
    }

    /**
     * Resolve the agent identity when enabled and expose it as
     * {@code gravitee.attribute.agent.*} execution-context attributes; null when
     * agent identity is disabled or no agent is resolved.
     */
    private AgentIdentityResolver.ResolvedAgent resolvedAgent(HttpExecutionContext ctx) {
        if (!configuration.resolvesAgentIdentity()) {
            return null;
        }
        var resolved = AgentIdentityResolver.resolve(ctx);
        if (resolved.isEmpty()) {
            return null;
        }
        var agent = resolved.get();
        ctx.setAttribute(ATTR_AGENT, agent.entityId());
        ctx.setAttribute(ATTR_AGENT_CLIENT_ID, agent.clientId());
        ctx.setAttribute(ATTR_AGENT_PROFILE, agent.profile());
        ctx.setAttribute(ATTR_AGENT_ORIGIN, agent.originEntityId());
        ctx.setAttribute(ATTR_AGENT_CHAIN, agent.chain());
        return agent;
    }

    private Completable evaluateAndHandle(HttpExecutionContext ctx, EvalParams params, JsonObject request) {
        Vertx vertx = ctx.getComponent(Vertx.class);
        // This send timeout applies to each attempt, not to the whole retry loop.
        DeliveryOptions opts = new DeliveryOptions().setSendTimeout(configuration.getEvalTimeoutMs());

        // Defer so the span clock and the cold-start retry loop are per-subscription, not fixed at assembly.
        return Completable.defer(() -> {
            // Taken per subscription. All cold-start retries measure against this same start time.
            long startMs = System.currentTimeMillis();
            var span = EvalSpan.start(
                ctx,
                configuration.isTracingEnabled(),
                configuration.isTracingRecordIds(),
                params
            );

            return evalWithColdStartRetry(vertx, request, opts, startMs)
                .flatMapCompletable(reply -> handleReply(ctx, reply, params, span))
                .onErrorResumeNext(t -> handleEvalError(ctx, params, t, span))
                .doOnDispose(span::endCancelled);
        });
    }

    private Completable handleEvalError(HttpExecutionContext ctx, EvalParams params, Throwable t, EvalSpan span) {
        // Interruptions, such as the interruptWith raised by handleReply on deny, are passed
        // through unchanged. Otherwise they would be turned into a 500 evaluation failure. The
        // check walks the whole cause chain and matches on class-name substrings.
        if (isInterruption(t)) {
            return Completable.error(t);
        }

        boolean noSnapshot = isNoSnapshot(t);
        // This path applies only when no snapshot exists and the policy is PERMIT. The request
        // continues without a PDP decision and is recorded as PERMIT_NO_SNAPSHOT with an ALLOW
        // report.
        if (noSnapshot && configuration.getNoSnapshotPolicy() == GaplAuthzPolicyConfiguration.NoSnapshotPolicy.PERMIT) {
            span.endNoSnapshotPermit();
            ctx
                .withLogger(log)
                .warn("Authz PDP cold-start: permitting request (no snapshot yet, requestId={})", params.requestId());
            audit(
                params.requestId(),
                ctx,
                params.subjectType(),
                params.subjectId(),
                params.action(),
                params.resourceType(),
                params.resourceId(),
                "PERMIT_NO_SNAPSHOT",
                List.of(),
                List.of("PDP snapshot not yet loaded; permitted by config"),
                0L
            );
            // The report records that the request was allowed without a PDP decision.
            reportDecision(ctx, params.requestId(), () -> reportFactory.notReady(ctx, params, DecisionReport.Enforced.ALLOW));
            return Completable.complete();
        }

        span.endOnError(t);
        return handleFailure(ctx, t, params);
    }

    /**
     * Send an eval request, retrying on cold-start no-snapshot (503) failures
     * until the configured maximum wait when the policy is configured for
     * {@code RETRY_THEN_DENY}.
     */
    private Single<Message<JsonObject>> evalWithColdStartRetry(
        Vertx vertx,
        JsonObject request,
        DeliveryOptions opts,
        long startMs
    ) {
        // Retries recurse with the original startMs, so the total wait is bounded by
        // noSnapshotMaxWaitMs and not counted per attempt. Each attempt can still take up to the
        // send timeout, so the whole call can run past that bound.
        return sendOnce(vertx, request, opts).onErrorResumeNext(t -> {
            if (
                isNoSnapshot(t) && configuration.getNoSnapshotPolicy() == GaplAuthzPolicyConfiguration.NoSnapshotPolicy.RETRY_THEN_DENY
            ) {
                long elapsed = System.currentTimeMillis() - startMs;
                long remaining = configuration.getNoSnapshotMaxWaitMs() - elapsed;
                if (remaining <= 0) {
                    return Single.error(t);
                }
                // The delay is capped at the remaining budget. Example: max wait 5000 ms, retry
                // delay 1000 ms, 4500 ms elapsed gives a final delay of 500 ms.
                long delayMs = Math.min(configuration.getNoSnapshotRetryDelayMs(), remaining);
                // Single.create is lazy: the timer is only set once the Single
                // subscribes, and the retry runs after it fires.
                return Single
                    .<Long>create(emitter -> vertx.setTimer(delayMs, emitter::onSuccess))
                    .flatMap(ignored -> evalWithColdStartRetry(vertx, request, opts, startMs));
            }
            // Only no-snapshot failures under RETRY_THEN_DENY are retried. Timeouts, missing
            // handlers and other failures go straight to handleEvalError.
            return Single.error(t);
        });
    }

    private static Single<Message<JsonObject>> sendOnce(Vertx vertx, JsonObject request, DeliveryOptions opts) {
        EventBus bus = vertx.eventBus();
        return Single
            .fromCompletionStage(bus.<JsonObject>request("service:authz-pdp", request, opts).toCompletionStage())
            .flatMap(reply -> {
                JsonObject body = reply.body();
                // A reply with "ready": false becomes the same 503 recipient failure the PDP
                // raises itself, so both cold-start signals share the retry and no-snapshot paths.
                // A body without "ready" counts as ready.
                if (body != null && !body.getBoolean("ready", true)) {
                    return Single.error(
                        new ReplyException(ReplyFailure.RECIPIENT_FAILURE, 503, "PDP not ready")
                    );
                }
                return Single.just(reply);
            });
    }

    private Completable handleReply(HttpExecutionContext ctx, Message<JsonObject> reply, EvalParams params, EvalSpan span) {
        JsonObject body = reply.body();
        // A missing body or missing decision field is read as NOT_APPLICABLE, which is then
        // denied.
        String decision = body == null ? "NOT_APPLICABLE" : body.getString("decision", "NOT_APPLICABLE");
        List<MatchedPolicySummary> matched = AuthZenResponseMapper.parseMatched(body);
        List<String> reasonAnnotations = AuthZenResponseMapper.parseReasonAnnotations(body);
        long evaluationDurationNs = body == null ? 0L : body.getLong("evaluationDurationNs", 0L);
        // Close the eval span before the decision is enforced.
        span.endWithDecision(decision, matched, reasonAnnotations, evaluationDurationNs);

        audit(
            params.requestId(),
            ctx,
            params.subjectType(),
            params.subjectId(),
            params.action(),
            params.resourceType(),
            params.resourceId(),
            decision,
            matched,
            reasonAnnotations,
            evaluationDurationNs
        );

        // Only the exact string "PERMIT" allows the request. Every other decision, including
        // NOT_APPLICABLE, is enforced as a deny with the configured status.
        DecisionReport.Enforced enforced = DECISION_PERMIT.equals(decision)
            ? DecisionReport.Enforced.ALLOW
            : DecisionReport.Enforced.DENY;
        reportDecision(ctx, params.requestId(), () -> reportFactory.decided(ctx, params, body, decision, enforced));

        if (DECISION_PERMIT.equals(decision)) {
            return Completable.complete();
        }

        return ctx.interruptWith(
            new ExecutionFailure(configuration.getDenyStatus())
                .key(FAILURE_KEY)
                .message(configuration.getDenyMessage())
                .parameters(
                    failureParameters(
                        params.requestId(),
                        params.subjectType(),
                        params.subjectId(),
                        params.action(),
                        params.resourceType(),
                        params.resourceId()
                    )
                )
        );
    }

    private Completable handleFailure(HttpExecutionContext ctx, Throwable t, EvalParams params) {
        String requestId = params.requestId();
        String subjectType = params.subjectType();
        String subjectId = params.subjectId();
        String action = params.action();
        String resourceType = params.resourceType();
        String resourceId = params.resourceId();

        // NO_HANDLERS, TIMEOUT and a 503 recipient failure map to 503. Every other failure maps to
        // 500.
        int status = mapFailureToStatus(t);

        // Unavailability is logged as a warning with a readable cause line;
        // any other failure is logged as an error.
        if (status == 503) {
            ctx
                .withLogger(log)
                .warn(
                    "Authz PDP unavailable (requestId={}): {} [{}: {}]",
                    requestId,
                    describeUnavailable(t),
                    t.getClass().getSimpleName(),
                    t.getMessage()
                );
        } else {
            ctx.withLogger(log).error("Authz PDP eval failed (requestId={})", requestId, t);
        }
        audit(
            requestId,
            ctx,
            subjectType,
            subjectId,
            action,
            resourceType,
            resourceId,
            "ERROR",
            List.of(),
            List.of(t.getClass().getSimpleName() + ":" + (t.getMessage() == null ? "" : t.getMessage())),
            0L
        );

        // A no-snapshot failure reaching this point, whether the retries ran out or the policy is
        // DENY, is reported as not-ready. Other failures are reported as failed. Both are enforced
        // as DENY.
        if (isNoSnapshot(t)) {
            reportDecision(ctx, requestId, () -> reportFactory.notReady(ctx, params, DecisionReport.Enforced.DENY));
        } else {
            reportDecision(ctx, requestId, () -> reportFactory.failed(ctx, params, t, DecisionReport.Enforced.DENY));
        }

        return ctx.interruptWith(
            new ExecutionFailure(status)
                .key(FAILURE_KEY)
                .cause(t)
                .message(status == 503 ? "Authorization engine unavailable" : "Authorization evaluation failed")
                .parameters(failureParameters(requestId, subjectType, subjectId, action, resourceType, resourceId))
        );
    }

    private Map<String, Object> failureParameters(
        String requestId,
        String subjectType,
        String subjectId,
        String action,
        String resourceType,
        String resourceId
    ) {
        // Map.of rejects null values. subjectType and resourceType fall back to "", so requestId,
        // subjectId, action and resourceId must be non-null here.
        return Map.of(
            "requestId",
            requestId,
            "subjectType",
            Objects.requireNonNullElse(subjectType, ""),
            "subjectId",
            subjectId,
            "action",
            action,
            "resourceType",
            Objects.requireNonNullElse(resourceType, ""),
            "resourceId",
            resourceId
        );
    }

    /**
     * The report is built only when a ReporterService is present. A RuntimeException while
     * building or sending it is logged and swallowed, so reporting never changes the enforced
     * outcome.
     */
    private void reportDecision(HttpExecutionContext ctx, String requestId, Supplier<DecisionReport> report) {
        try {
            ReporterService reporterService = ctx.getComponent(ReporterService.class);
            if (reporterService != null) {
                reporterService.report(report.get());
            }
        } catch (RuntimeException e) {
            ctx.withLogger(log).warn("Authz decision reporting failed (requestId={}): {}", requestId, e.getMessage());
        }
    }

    private static boolean isInterruption(Throwable t) {
        for (Throwable cursor = t; cursor != null; cursor = cursor.getCause()) {
            String name = cursor.getClass().getName();
            if (
                name.contains("InterruptionFailureException") ||
                name.contains("InterruptionException")
            ) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNoSnapshot(Throwable t) {
        if (t instanceof ReplyException re) {
            return re.failureType() == ReplyFailure.RECIPIENT_FAILURE && re.failureCode() == 503;
        }
        return false;
    }

    /** A plain, operator-readable cause line for a PDP-unavailable failure. */
    private String describeUnavailable(Throwable t) {
        if (t instanceof ReplyException re) {
            switch (re.failureType()) {
                case NO_HANDLERS:
                    return "no PDP handler registered at 'service:authz-pdp' — the authz engine is not deployed on this gateway";
                case TIMEOUT:
                    return "PDP did not reply within " + configuration.getEvalTimeoutMs() + "ms";
                case RECIPIENT_FAILURE:
                    return re.failureCode() == 503
                        ? "PDP has no policy snapshot — either still in cold start, or the gateway is not syncing authz policies (verify 'gamma.enabled=true' on the gateway and that authz policies are published)"
                        : "PDP rejected the request";
                default:
                    return "unexpected PDP failure";
            }
        }
        return "unexpected PDP failure";
    }

    private static int mapFailureToStatus(Throwable t) {
        if (t instanceof ReplyException re) {
            switch (re.failureType()) {
                case NO_HANDLERS:
                    return 503; // no PDP handler registered
                case TIMEOUT:
                    return 503;
                case RECIPIENT_FAILURE:
                    int code = re.failureCode();
                    if (code == 503) {
                        return 503; // no snapshot yet
                    }
                    return 500;
                default:
                    return 500;
            }
        }
        return 500;
    }

    private static boolean isEl(String expression) {
        // Only a whole-string expression counts as EL. "{#request.id}" is evaluated, while
        // "id-{#request.id}" is passed through as a literal.
        return expression.startsWith("{#") && expression.endsWith("}");
    }

    /**
     * IllegalArgumentException counts as an expression failure just like
     * ExpressionEvaluationException. Any other error propagates and fails the request.
     */
    private static boolean isExpressionFailure(Throwable e) {
        return (
            e instanceof ExpressionEvaluationException || e instanceof IllegalArgumentException
        );
    }

    private static Single<String> evaluate(HttpExecutionContext ctx, String expression) {
        if (expression == null || expression.isEmpty()) {
            // An unset field evaluates to "", as does an EL expression that yields nothing or
            // fails with an expression error. Literals are returned unchanged.
            return Single.just("");
        }
        if (!isEl(expression)) {
            return Single.just(expression);
        }
        // Defer so the EL evaluation runs per subscription.
        return Maybe
            .defer(() -> ctx.getTemplateEngine().eval(expression, String.class))
            .defaultIfEmpty("")
            .onErrorResumeNext(e -> {
                if (!isExpressionFailure(e)) {
                    return Single.error(e);
                }
                ctx.withLogger(log).warn("Failed to evaluate EL '{}': {}", expression, e.getMessage());
                return Single.just("");
            });
    }

    /**
     * Evaluate each non-blank value in {@code exprMap}: EL (starting with <code>{#</code>) is evaluated;
     * literals pass through as-is; evaluations that return nothing or fail with an expression error
     * are skipped.
     */
    private static Single<Map<String, Object>> evaluatePropertyMap(HttpExecutionContext ctx, Map<String, String> exprMap) {
        if (exprMap == null || exprMap.isEmpty()) {
            return Single.just(Map.of());
        }
        // Blank values are dropped before evaluation. concatMapMaybe evaluates entries one at a
        // time, and an empty Maybe leaves the key out of the result. With no entries the result is
        // an immutable empty map; otherwise it is a HashMap.
        return Flowable
            .fromIterable(exprMap.entrySet())
            .filter(e -> e.getValue() != null && !e.getValue().isBlank())
            .concatMapMaybe(e -> evaluateProperty(ctx, e.getKey(), e.getValue()).map(value -> Map.entry(e.getKey(), value)))
            .collect(() -> new HashMap<>(exprMap.size()), (result, entry) -> result.put(entry.getKey(), entry.getValue()));
    }

    private static Maybe<Object> evaluateProperty(HttpExecutionContext ctx, String propertyName, String expr) {
        if (!isEl(expr)) {
            // Not an EL expression: a literal value — forward as-is.
            return Maybe.just(expr);
        }
        // Deferred for the same reason as evaluate().
        return Maybe
            .defer(() -> ctx.getTemplateEngine().eval(expr, Object.class))
            .onErrorResumeNext(e -> {
                if (!isExpressionFailure(e)) {
                    return Maybe.error(e);
                }
                ctx.withLogger(log).debug("Skipping property '{}' — EL evaluation failed: {}", propertyName, e.getMessage());
                // A failing property is dropped at debug level, whereas a failing scalar field
                // falls back to "" with a warning.
                return Maybe.empty();
            });
    }

    private void audit(
        String requestId,
        HttpExecutionContext ctx,
        String subjectType,
        String subjectId,
        String action,
        String resourceType,
        String resourceId,
        String decision,
        List<MatchedPolicySummary> matched,
        List<String> reasonAnnotations,
        long evaluationDurationNs
    ) {
        // Both the configuration flag and INFO level must be on. Otherwise nothing is formatted.
        if (!configuration.isDecisionLoggingEnabled() || !log.isInfoEnabled()) {
            return;
        }
        String matchedIds = matched.stream().map(MatchedPolicySummary::policyId).collect(Collectors.joining(","));
        String reasons = reasonAnnotations.isEmpty() ? "" : String.join("|", reasonAnnotations);
        String envId = stringAttr(ctx, "gravitee.attribute.environment");
        String orgId = stringAttr(ctx, "gravitee.attribute.organization");
        String apiId = stringAttr(ctx, "gravitee.attribute.api");
        // One decision line, ending with the agent attribute (empty on a plain PEP call).
        ctx
            .withLogger(log)
            .info(
                "authz decision requestId={} env={} org={} apiId={} subject={}::\"{}\" action={} resource={}::\"{}\" decision={} matchedPolicies=[{}] reason=\"{}\" durationNs={} agent={}",
                requestId,
                envId,
                orgId,
                apiId,
                subjectType,
                subjectId,
                action,
                resourceType,
                resourceId,
                decision,
                matchedIds,
                reasons,
                evaluationDurationNs,
                stringAttr(ctx, "gravitee.attribute.agent")
            );
    }

    /**
     * Read a gateway attribute as a string. Returns "" when the attribute is
     * absent or unreadable.
     */
    private static String stringAttr(HttpExecutionContext ctx, String name) {
        // An absent attribute and any RuntimeException while reading it both yield "", so callers
        // never see null.
        try {
            Object value = ctx.getAttribute(name);
            return value == null ? "" : value.toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The conversation id from the execution-context attribute, falling back to
     * the {@code X-Gravitee-Conversation-Id} request header; null when neither
     * holds a usable id.
     */
    static String conversationId(HttpExecutionContext ctx) {
        // An absent attribute gives "", which usableConversationId turns into null, so the header
        // is consulted next. An attribute that is too long also falls back to the header.
        String fromAttr = usableConversationId(stringAttr(ctx, ATTR_CONVERSATION_ID));
        if (fromAttr != null) {
            return fromAttr;
        }
        try {
            HttpRequest request = ctx.request();
            if (request == null) {
                return null;
            }
            HttpHeaders headers = request.headers();
            if (headers == null) {
                return null;
            }
            return usableConversationId(headers.get("X-Gravitee-Conversation-Id"));
        } catch (RuntimeException e) {
            ctx.withLogger(log).debug("Could not read the conversation id from the request header", e);
            return null;
        }
    }

    /** Accept an id only when non-blank and at most {@value #MAX_CONVERSATION_ID_LENGTH} chars; null otherwise. */
    static String usableConversationId(String value) {
        // Example: a 200-character id is accepted, while a 201-character or all-blank id yields
        // null.
        return (value != null && !value.isBlank() && value.length() <= MAX_CONVERSATION_ID_LENGTH) ? value : null;
    }

    /** Upper bound on the length of an accepted conversation id. */
    private static final int MAX_CONVERSATION_ID_LENGTH = 200;

    /**
     * Holds the evaluated configuration expressions collected in
     * {@link #onRequest} before {@link #enforce} runs.
     */
    @Builder
    record EvaluatedExpressions(
        String subjectType,
        String subjectId,
        String action,
        String resourceType,
        String resourceId,
        Map<String, Object> subjectProperties,
        Map<String, Object> actionProperties,
        Map<String, Object> resourceProperties,
        Map<String, Object> contextExpressions
    ) {}

    /**
     * The PEP-level fields the {@link EvalWireBuilder} needs to compose the
     * engine request.
     */
    record EvalParams(
        String requestId,
        String subjectType,
        String subjectId,
        Map<String, Object> subjectProperties,
        String action,
        Map<String, Object> actionProperties,
        String resourceType,
        String resourceId,
        Map<String, Object> resourceProperties,
        Map<String, Object> context
    ) {}

    /** Summary of a policy matched by the PDP, as used in decision logging. */
    record MatchedPolicySummary(String policyId, String policyName, String effect) {}
}
