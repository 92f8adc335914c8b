package com.mineza.policy.authzpdpauthzen.handlers;

import com.mineza.policy.authzpdpauthzen.mapper.AuthZenResponseMapper;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainResponse;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.json.JsonObject;

/**
 * AuthZEN body emitters, used by the eval / search / batch handlers.
 * Every write sets the status and a JSON body, then interrupts the request.
 *
 * <ul>
 *   <li>{@link #failedDecision} — a decision body emitted as HTTP 200 while
 *       the request is still marked as failed in the metrics.</li>
 *   <li>{@link #error} — an error body emitted with the given status, also
 *       marked as failed in the metrics.</li>
 * </ul>
 */
final class AuthzenResponses {
    /**
     * error and failedDecision both set this key, so only the error message tells one failure from
     * another.
     */
    static final String FAILURE_KEY = "GAPL_AUTHZ";

    private static final String CONTENT_TYPE = "application/json";

    private AuthzenResponses() {
    }

    /**
     * A plain success leaves the metrics untouched.
     */
    static Completable ok(HttpPlainExecutionContext ctx, JsonObject body) {
        return write(ctx, 200, body);
    }

    /** Error body with the given status; marks the request as failed. */
    static Completable error(HttpPlainExecutionContext ctx, int status, String message) {
        markFailure(ctx, message);
        return write(ctx, status, AuthZenResponseMapper.buildErrorBody(status, message));
    }

    /**
     * Decision body with HTTP 200, used where no real decision could be rendered;
     * the failure reason is recorded in the metrics.
     */
    static Completable failedDecision(HttpPlainExecutionContext ctx, JsonObject decisionBody, String message) {
        markFailure(ctx, message);
        return write(ctx, 200, decisionBody);
    }

    /**
     * With no metrics on the context the failure is not recorded, but the response is still
     * written.
     */
    private static void markFailure(HttpPlainExecutionContext ctx, String message) {
        Metrics metrics = ctx.metrics();
        if (metrics != null) {
            metrics.setErrorKey(FAILURE_KEY);
            metrics.setErrorMessage(message);
        }
    }

    /**
     * Every write ends by interrupting, so the request chain stops here and the body written above
     * is the one sent.
     */
    private static Completable write(HttpPlainExecutionContext ctx, int status, JsonObject body) {
        HttpPlainResponse response = ctx.response();
        response.status(status);
        response.headers().set("Content-Type", CONTENT_TYPE);
        response.body(Buffer.buffer(body.encode()));
        return ctx.interrupt();
    }
}
