/*
 * On each request, the policy copies the client's X-Request-ID header onto the response and tags
 * the request metrics with the AuthZEN operation name. It then builds a new handler for the
 * configured endpoint type and returns that handler's Completable. The configuration is fixed for
 * the life of the policy instance. The Vertx instance is taken from the execution context on every
 * request and passed to whichever handler is built.
 */
package com.mineza.policy.authzpdpauthzen;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;
import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration.EndpointType;
import com.mineza.policy.authzpdpauthzen.handlers.BatchEvaluationHandler;
import com.mineza.policy.authzpdpauthzen.handlers.SearchHandler;
import com.mineza.policy.authzpdpauthzen.handlers.SingleEvalHandler;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.Vertx;

import org.slf4j.Logger;

/**
 * Policy entry point.
 *
 * Routes by {@link EndpointType}:
 *   EVALUATION      → {@link SingleEvalHandler}
 *   EVALUATIONS     → {@link BatchEvaluationHandler}
 *   SEARCH_SUBJECT  → {@link SearchHandler}
 *   SEARCH_RESOURCE → {@link SearchHandler}
 *   SEARCH_ACTION   → {@link SearchHandler}
 */
public class AuthzPdpAuthzenPolicy implements HttpPolicy {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthzPdpAuthzenPolicy.class);

    /**
     * Returned by id(); fixed for every configuration.
     */
    private static final String POLICY_ID = "authz-pdp-authzen";
    static final String REQUEST_ID_HEADER = "X-Request-ID";

    private final AuthzPdpAuthzenPolicyConfiguration configuration;

    public AuthzPdpAuthzenPolicy(AuthzPdpAuthzenPolicyConfiguration configuration) {
        // A null configuration is replaced by a default instance, so the getters used in onRequest
        // never run on null; the endpoint type then defaults to EVALUATION.
        this.configuration = configuration == null ? new AuthzPdpAuthzenPolicyConfiguration() : configuration;
    }

    @Override
    public String id() {
        return POLICY_ID;
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        // Echo the client's X-Request-ID on the response before dispatching.
        echoRequestId(ctx);

        // Looked up per request from the context's component registry and handed to the handler,
        // which receives it through its constructor.
        Vertx vertx = ctx.getComponent(Vertx.class);
        EndpointType type = configuration.getEndpointType();
        Metrics metrics = ctx.metrics();
        // Metrics can be null, in which case no tag is written; otherwise SEARCH_ACTION, for
        // example, records "search" under keyword_authz_operation.
        if (metrics != null) metrics.putAdditionalKeywordMetric("keyword_authz_operation", operationOf(type));

        // The switch covers all five EndpointType constants with no default branch, so adding a
        // constant makes this fail to compile until it is routed here and in operationOf; a fresh
        // handler is built on every request.
        return switch (type) {
            case EVALUATION      -> new SingleEvalHandler(configuration, vertx).handle(ctx);
            case EVALUATIONS     -> new BatchEvaluationHandler(configuration, vertx).handle(ctx);
            case SEARCH_SUBJECT  -> new SearchHandler(configuration, vertx, SearchHandler.SearchType.SUBJECT).handle(ctx);
            case SEARCH_RESOURCE -> new SearchHandler(configuration, vertx, SearchHandler.SearchType.RESOURCE).handle(ctx);
            case SEARCH_ACTION   -> new SearchHandler(configuration, vertx, SearchHandler.SearchType.ACTION).handle(ctx);
        };
    }

    /**
     * Copies the incoming {@code X-Request-ID} header, when present, to the response.
     */
    private static void echoRequestId(HttpPlainExecutionContext ctx) {
        // The header is copied only when the request carries it; set replaces any value already on
        // the response under that name.
        String requestId = ctx.request().headers().get(REQUEST_ID_HEADER);
        if (requestId != null) ctx.response().headers().set(REQUEST_ID_HEADER, requestId);
    }

    private static SearchHandler.SearchType toSearchType(EndpointType type) {
        return switch (type) {
            case SEARCH_SUBJECT  -> SearchHandler.SearchType.SUBJECT;
            case SEARCH_RESOURCE -> SearchHandler.SearchType.RESOURCE;
            case SEARCH_ACTION   -> SearchHandler.SearchType.ACTION;
            default -> throw new IllegalArgumentException("not a search endpoint: " + type);
        };
    }

    /**
     * AuthZEN operation tag attached as a keyword metric on every request.
     */
    private static String operationOf(EndpointType type) {
        // The three search endpoint types collapse to one tag; like onRequest, this switch must
        // name every constant to compile.
        return switch (type) {
            case EVALUATION      -> "evaluation";
            case EVALUATIONS     -> "evaluations";
            case SEARCH_SUBJECT,
                 SEARCH_RESOURCE,
                 SEARCH_ACTION   -> "search";
        };
    }
}
