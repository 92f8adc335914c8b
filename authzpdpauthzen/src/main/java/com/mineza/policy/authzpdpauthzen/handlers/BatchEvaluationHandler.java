/*
 * Handles an AuthZEN batch request. The body is parsed once: whole-body errors give a 400, and a
 * request without evaluations is delegated to the single-evaluation handler. Otherwise each
 * element is turned into EvalParams, with the top-level fields filling in what the element omits,
 * and sent to PdpEvaluator. Each reply or failure is folded into an Evaluated holding the response
 * entry, a deferred report action and an optional failure reason. Reports run only for elements
 * kept in the result, and all entries are then written as one HTTP 200 body, marked failed when
 * any element failed.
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
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

/**
 * Handler for {@code EVALUATIONS}.
 *
 * Each element of the {@code evaluations} array inherits the fields it omits from the top-level request and is
 * evaluated on its own. Per-element failures are surfaced as {@code decision:false} entries.
 * {@code options.evaluations_semantic} selects whether every element is evaluated or dispatch stops at the first
 * deny / permit. A request without evaluations is handled as a single evaluation.
 */
public class BatchEvaluationHandler {

    /**
     * Compared with the PDP reply's decision string; any other value, including the NOT_APPLICABLE
     * fallback, renders as decision false.
     */
    private static final String DECISION_PERMIT = "PERMIT";
    /**
     * Used as the maxConcurrency of concatMapEager, so at most 8 elements are under evaluation at
     * once in the short-circuit semantics. Elements started before the stop condition is seen can
     * reach the PDP, yet are dropped from the result and never reported.
     */
    private static final int SHORT_CIRCUIT_IN_FLIGHT = 8;

    private final AuthzPdpAuthzenPolicyConfiguration configuration;
    private final PdpEvaluator evaluator;
    private final SingleEvalHandler singleEvaluation;

    public BatchEvaluationHandler(AuthzPdpAuthzenPolicyConfiguration configuration, Vertx vertx) {
        // The same configuration instance is shared with the evaluator and the single-evaluation
        // fallback, so all three read one body mapping and one set of status settings.
        this.configuration = configuration == null ? new AuthzPdpAuthzenPolicyConfiguration() : configuration;
        this.evaluator = new PdpEvaluator(this.configuration, vertx);
        this.singleEvaluation = new SingleEvalHandler(this.configuration, vertx);
    }

    public Completable handle(HttpPlainExecutionContext ctx) {
        // The request id travels through parseBatch into each element's EvalParams.
        String requestId = ctx.request().id();
        // These context attributes are read once per request and passed into
        // EvalWireBuilder.buildV2 for every element.
        String environmentId = AuthzDecisionReportFactory.stringAttr(ctx, "gravitee.attribute.environment");
        String organizationId = AuthzDecisionReportFactory.stringAttr(ctx, "gravitee.attribute.organization");
        String apiId = AuthzDecisionReportFactory.stringAttr(ctx, "gravitee.attribute.api");

        return ctx.request().bodyOrEmpty().flatMapCompletable(buffer -> {
            ParsedBatch parsed;
            try {
                parsed = parseBatch(requestId, buffer);
            } catch (InvalidBodyException e) {
                // Only whole-body problems reach this point: decoding, options, a non-array
                // evaluations value, or bad top-level field types. Errors inside one element are
                // kept as entries instead of rejecting the batch.
                return AuthzenResponses.error(ctx, 400, e.getMessage());
            }
            if (parsed.evaluations().isEmpty()) {
                // No or empty "evaluations" array — handle the already-parsed root as a single evaluation.
                return singleEvaluation.handleParsed(ctx, parsed.root());
            }
            // evaluateAll's precondition of a non-empty list is guaranteed by the empty check
            // above.
            return evaluateAll(parsed.evaluations(), parsed.semantic(),
                            item -> evaluateOne(ctx, item, environmentId, organizationId, apiId))
                    .flatMapCompletable(evaluated -> respond(ctx, evaluated));
        });
    }

    /// One element's report side effect and, if it failed, why — folded to decide the response's top level.
    private record Evaluated(JsonObject entry, Runnable report, String failure) {
        /**
         * Runs the deferred report and returns the same instance, so it can sit inside map; it is
         * called once for each element kept in the result.
         */
        Evaluated reported() {
            report.run();
            return this;
        }
    }

    /// Writes the batch body; the first element failure, if any, marks the response as failed.
    private static Completable respond(HttpPlainExecutionContext ctx, List<Evaluated> evaluated) {
        // Entries appear in request order, because both Single.zip and concatMapEager emit in
        // source order.
        JsonObject body = new JsonObject()
                .put("evaluations", new JsonArray(evaluated.stream().map(Evaluated::entry).toList()));
        // The first non-null failure in element order becomes the metrics message. Either branch
        // responds with HTTP 200; only the metrics error key and message differ.
        return evaluated.stream()
                .map(Evaluated::failure)
                .filter(Objects::nonNull)
                .findFirst()
                .map(reason -> AuthzenResponses.failedDecision(ctx, body, reason))
                .orElseGet(() -> AuthzenResponses.ok(ctx, body));
    }

    /**
     * {@code EXECUTE_ALL} evaluates every element concurrently. The other semantics evaluate in order, with up to
     * {@link #SHORT_CIRCUIT_IN_FLIGHT} elements in flight, and stop after the first element whose decision matches
     * the stop value. Only the elements kept in the result are reported.
     */
    private static Single<List<Evaluated>> evaluateAll(List<BatchItem> params, Semantic semantic,
                                                       Function<BatchItem, Single<Evaluated>> evaluate) {
        // Every element is subscribed at once, and each one reports as soon as its own Single
        // succeeds. evaluateOne turns evaluator errors into entries with onErrorReturn, so one
        // failing element does not fail the zip.
        if (semantic == Semantic.EXECUTE_ALL) {
            List<Single<Evaluated>> perEval = params.stream().map(p -> evaluate.apply(p).map(Evaluated::reported)).toList();
            // zip hands over an Object[] in source order, which is cast back to Evaluated.
            return Single.zip(perEval, results -> {
                List<Evaluated> entries = new ArrayList<>(results.length);
                for (Object r : results) {
                    entries.add((Evaluated) r);
                }
                return entries;
            });
        }

        // stopOn is true for PERMIT_ON_FIRST_PERMIT and false for DENY_ON_FIRST_DENY. Under
        // deny_on_first_deny, decisions [true, false, true] stop after the second element:
        // takeUntil keeps the matching element, so the result holds two entries. A missing
        // decision counts as false.
        boolean stopOn = semantic == Semantic.PERMIT_ON_FIRST_PERMIT;
        // Prefetch is 1 per inner source; output order follows the input even though up to 8
        // elements run concurrently. Reporting is placed after takeUntil so that dropped elements
        // are never reported.
        return Flowable.fromIterable(params)
                .concatMapEager(p -> evaluate.apply(p).toFlowable(), SHORT_CIRCUIT_IN_FLIGHT, 1)
                .takeUntil(evaluated -> evaluated.entry().getBoolean("decision", false) == stopOn)
                .map(Evaluated::reported)
                .toList();
    }

    private Single<Evaluated> evaluateOne(HttpPlainExecutionContext ctx, BatchItem item,
                                          String environmentId, String organizationId, String apiId) {
        // An invalid element makes no PDP call and has a no-op report. Its message doubles as the
        // failure reason, so it also marks the whole response as failed.
        if (item.invalid() != null) {
            return Single.just(new Evaluated(AuthZenResponseMapper.buildInvalidEvaluation(item.invalid()), () -> {
            }, item.invalid()));
        }
        EvalParams params = item.params();
        JsonObject request = EvalWireBuilder.buildV2(params, environmentId, organizationId, apiId);
        return evaluator
                .evaluate(request)
                .map(reply -> toEvaluationEntry(ctx, params, reply))
                .onErrorReturn(t -> toFailureEntry(ctx, params, t));
    }

    private Evaluated toEvaluationEntry(HttpPlainExecutionContext ctx, EvalParams params, Message<JsonObject> reply) {
        JsonObject body = reply.body();
        // A null reply body or an absent decision is treated as NOT_APPLICABLE, which renders as
        // decision false.
        String decision = body == null ? "NOT_APPLICABLE" : body.getString("decision", "NOT_APPLICABLE");
        List<MatchedPolicySummary> matched = AuthZenResponseMapper.parseMatched(body);
        List<String> reasonAnnotations = AuthZenResponseMapper.parseReasonAnnotations(body);
        boolean permit = DECISION_PERMIT.equals(decision);
        String reason = AuthZenResponseMapper.reasonFor(decision, reasonAnnotations);
        // A null failure means this element counts as a success when respond looks for the first
        // failure.
        return new Evaluated(
                AuthZenResponseMapper.buildDecisionBody(permit, reason, matched),
                () -> AuthzDecisionReportFactory.decided(ctx, params, body, permit), null);
    }

    private Evaluated toFailureEntry(HttpPlainExecutionContext ctx, EvalParams params, Throwable t) {
        // When the evaluator allows permit-while-not-ready for this error, the element is rendered
        // as a permit with reason "cold-start" and carries no failure.
        if (evaluator.permitsWhileNotReady(t)) {
            return new Evaluated(AuthZenResponseMapper.buildDecisionBody(true, "cold-start", List.of()),
                    () -> AuthzDecisionReportFactory.notReady(ctx, params, true), null);
        }
        // Any other failure becomes a failed entry, reported as not-ready
        // when no snapshot is loaded and as failed otherwise.
        String failure = PdpEvaluator.failureReason(t);
        // The same reason text goes into the entry and, through respond, into the metrics error
        // message.
        JsonObject entry = AuthZenResponseMapper.buildFailedEvaluation(failure);
        if (PdpEvaluator.isNoSnapshot(t)) {
            return new Evaluated(entry, () -> AuthzDecisionReportFactory.notReady(ctx, params, false), failure);
        }
        return new Evaluated(entry, () -> AuthzDecisionReportFactory.failed(ctx, params, t, false), failure);
    }

    ParsedBatch parseBatch(String requestId, Buffer buffer) throws InvalidBodyException {
        JsonObject root = RequestBodies.decode(buffer);
        AuthzPdpAuthzenPolicyConfiguration.BodyMapping mapping = configuration.getBodyMapping();
        // options is parsed before evaluations is checked, so a malformed options value gets a 400
        // even when the request would otherwise go down the single-evaluation path.
        Semantic semantic = semanticOf(root);
        Object evaluationsValue = root.getValue("evaluations");
        // An absent or null evaluations value is allowed; an object or string, for example, is
        // rejected for the whole body.
        if (evaluationsValue != null && !(evaluationsValue instanceof JsonArray)) {
            throw new InvalidBodyException("invalid field: evaluations must be an array");
        }
        JsonArray evaluations = (JsonArray) evaluationsValue;
        if (evaluations == null || evaluations.isEmpty()) {
            // The empty list tells handle to use the single-evaluation path with this root.
            return new ParsedBatch(root, List.of(), semantic);
        }

        // The top-level fields are the fallback for the fields an element omits.
        BodyFields topLevel = BodyFields.topLevelOf(root);
        // Top-level field types are checked once here, and a failure rejects the whole body rather
        // than a single element.
        topLevel.requireTypesOfPresentFields(mapping);

        List<BatchItem> out = new ArrayList<>(evaluations.size());
        // One UUID is shared by every element of this batch. batchSize counts every element,
        // invalid ones included, and batchIndex is the element's position in the request array.
        String batchId = UUID.randomUUID().toString();
        for (int i = 0; i < evaluations.size(); i++) {
            try {
                EvalParams params = itemParams(topLevel, evaluations.getValue(i), i, requestId, mapping);
                params.context().put("batchId", batchId);
                params.context().put("batchIndex", i);
                params.context().put("batchSize", evaluations.size());
                out.add(BatchItem.valid(params));
            } catch (InvalidBodyException e) {
                // The invalid entry keeps its position, so response indexes line up with request
                // indexes.
                out.add(BatchItem.invalid(e.getMessage()));
            }
        }
        return new ParsedBatch(root, out, semantic);
    }

    private static Semantic semanticOf(JsonObject root) throws InvalidBodyException {
        Object options = root.getValue("options");
        if (options == null) {
            return Semantic.EXECUTE_ALL;
        }
        if (!(options instanceof JsonObject optionsObject)) {
            throw new InvalidBodyException("invalid field: options must be an object");
        }
        Object semantic = optionsObject.getValue("evaluations_semantic");
        if (semantic == null) {
            return Semantic.EXECUTE_ALL;
        }
        // A non-string value maps to "" and falls to the default branch. Matching is
        // case-sensitive, so "EXECUTE_ALL" is rejected with a 400.
        return switch (semantic instanceof String name ? name : "") {
            case "execute_all" -> Semantic.EXECUTE_ALL;
            case "deny_on_first_deny" -> Semantic.DENY_ON_FIRST_DENY;
            case "permit_on_first_permit" -> Semantic.PERMIT_ON_FIRST_PERMIT;
            default -> throw new InvalidBodyException(
                    "invalid field: options.evaluations_semantic must be one of "
                            + "execute_all, deny_on_first_deny, permit_on_first_permit");
        };
    }

    /**
     * Resolves one batch element's full {@link EvalParams}, taking the fields the element omits from
     * {@code topLevel}. A parse error is rethrown and folded into that element's entry by the caller.
     */
    private static EvalParams itemParams(BodyFields topLevel, Object raw, int index, String requestId,
                                         AuthzPdpAuthzenPolicyConfiguration.BodyMapping mapping)
            throws InvalidBodyException {
        // Any element that is not an object, for example a string, number or null, falls through
        // to the throw below.
        if (raw instanceof JsonObject item) {
            return topLevel.item(item, "evaluations[" + index + "].").evalParams(requestId, mapping);
        }
        throw new InvalidBodyException("invalid field: evaluations[" + index + "] must be an object");
    }

    /**
     * Each constant corresponds to one accepted options.evaluations_semantic string; EXECUTE_ALL
     * is also used when options or the field is absent.
     */
    enum Semantic {
        EXECUTE_ALL,
        DENY_ON_FIRST_DENY,
        PERMIT_ON_FIRST_PERMIT
    }

    /**
     * Items built through the factories have exactly one of params and invalid set; evaluateOne
     * tests invalid first.
     */
    record BatchItem(EvalParams params, String invalid) {
        static BatchItem valid(EvalParams params) {
            return new BatchItem(params, null);
        }

        static BatchItem invalid(String message) {
            return new BatchItem(null, message);
        }
    }

    /**
     * root is kept so that handle can pass it to the single-evaluation handler without decoding
     * the body again.
     */
    record ParsedBatch(JsonObject root, List<BatchItem> evaluations, Semantic semantic) {
    }
}
