package com.mineza.policy.authzpdpauthzen.handlers;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;

import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.TimeUnit;

/**
 * One PDP round-trip: send the wire object to the service:authz-pdp consumer under the
 * configured timeout.
 *
 * <p>Three things this owns:
 *
 * <ul>
 *   <li><b>the no-snapshot contract</b> - a consumer without a loaded snapshot answers with a
 *       RECIPIENT_FAILURE carrying {@value #NO_SNAPSHOT_FAILURE_CODE}; {@link #isNoSnapshot}
 *       defines that contract once for the retry, the degraded-mode decision, the failure
 *       classification, and the in-band {@code ready:false} check below;</li>
 *   <li><b>cold-start retry</b> - a fixed delay until the configured deadline; only
 *       {@code RETRY_THEN_DENY} retries;</li>
 *   <li><b>degraded mode</b> - {@link #permitsWhileNotReady} for the callers to convert a final
 *       no-snapshot failure into a permit when configured.</li>
 * </ul>
 */
final class PdpEvaluator {

    private static final String PDP_ADDRESS = "service:authz-pdp";

    /** The reply failure code meaning no snapshot is loaded yet. */
    private static final int NO_SNAPSHOT_FAILURE_CODE = 503;

    private final AuthzPdpAuthzenPolicyConfiguration configuration;

    private final Vertx vertx;

    PdpEvaluator(AuthzPdpAuthzenPolicyConfiguration configuration, Vertx vertx) {
        this.configuration = configuration;
        this.vertx = vertx;
    }

    /**
     * Send the wire object to the PDP consumer under the configured timeout, with cold-start
     * retry per {@link #evalWithColdStartRetry}. Replies carrying {@code ready:false} are
     * converted into the no-snapshot reply error here, so neither retry nor degraded mode can
     * mistake a not-ready reply for a decision.
     */
    Single<Message<JsonObject>> evaluate(JsonObject request) {
        DeliveryOptions opts = new DeliveryOptions().setSendTimeout(configuration.getEvalTimeoutMs());
        // The start time is taken once. Every retry measures elapsed time against it, so the wait
        // budget covers all attempts together, not each one.
        return evalWithColdStartRetry(request, opts, System.currentTimeMillis());
    }

    /**
     * Whether a failed evaluation is a no-snapshot reply AND the PERMIT no-snapshot policy
     * is configured: the caller then permits.
     */
    boolean permitsWhileNotReady(Throwable t) {
        return isNoSnapshot(t)
                && configuration.getNoSnapshotPolicy() == AuthzPdpAuthzenPolicyConfiguration.NoSnapshotPolicy.PERMIT;
    }

    private Single<Message<JsonObject>> evalWithColdStartRetry(JsonObject request, DeliveryOptions opts,
            long startMs) {
        return sendOnce(request, opts).onErrorResumeNext(t -> {
            if (!isNoSnapshot(t)
                    || configuration.getNoSnapshotPolicy() != AuthzPdpAuthzenPolicyConfiguration.NoSnapshotPolicy.RETRY_THEN_DENY) {
                return Single.error(t); // no retry for this policy, or a real error
            }
            long elapsed = System.currentTimeMillis() - startMs;
            // For example, with maxWait 5000 and 4200 elapsed, remaining is 800. A retry delay of
            // 1000 is then clamped to 800, so the last attempt lands at the deadline, not after
            // it.
            long remaining = configuration.getNoSnapshotMaxWaitMs() - elapsed;
            if (remaining <= 0) {
                return Single.error(t); // wait budget exhausted - the no-snapshot outcome
            }
            long delayMs = Math.min(configuration.getNoSnapshotRetryDelayMs(), remaining);
            // Each re-send gets its own send timeout through the same opts. Total time can
            // therefore exceed maxWait by up to one send timeout.
            return Single.timer(delayMs, TimeUnit.MILLISECONDS)
                    .flatMap(delay -> evalWithColdStartRetry(request, opts, startMs));
        });
    }

    private Single<Message<JsonObject>> sendOnce(JsonObject request, DeliveryOptions opts) {
        // The ready check runs inside sendOnce, so a ready:false reply reaches onErrorResumeNext
        // exactly like a bus failure and is retried the same way.
        return Single.fromCompletionStage(vertx.eventBus().<JsonObject>request(PDP_ADDRESS, request, opts).toCompletionStage())
                .flatMap(PdpEvaluator::rejectIfNotReady);
    }

    /**
     * A reply flagged {@code ready:false} is treated exactly like the no-snapshot reply error;
     * a missing flag or a missing body counts as ready.
     */
    private static Single<Message<JsonObject>> rejectIfNotReady(Message<JsonObject> reply) {
        JsonObject body = reply.body();
        boolean ready = body == null || body.getBoolean("ready", true);
        return ready ? Single.just(reply) : Single.error(notReadyReplyException());
    }

    private static ReplyException notReadyReplyException() {
        // The failure type and code must match what isNoSnapshot tests. Otherwise not-ready
        // replies would bypass retry and degraded mode.
        return new ReplyException(ReplyFailure.RECIPIENT_FAILURE, NO_SNAPSHOT_FAILURE_CODE,
                "PDP snapshot not yet loaded");
    }

    /**
     * Whether a throwable is the PDP's no-snapshot reply error: the retry predicate, the
     * degraded-mode decision, the failure classification, and the in-band {@code ready:false}
     * check (sendOnce) all hang off this one definition.
     */
    static boolean isNoSnapshot(Throwable t) {
        if (!(t instanceof ReplyException re)) {
            return false;
        }
        // Both must match: a 503 code with any other failure type is not treated as no-snapshot.
        return re.failureType() == ReplyFailure.RECIPIENT_FAILURE && re.failureCode() == NO_SNAPSHOT_FAILURE_CODE;
    }

    /**
     * Stable bus-failure vocabulary.
     */
    static String failureReason(Throwable t) {
        // NO_HANDLERS and TIMEOUT are tested first; only other failures reach the no-snapshot test
        // below.
        if (t instanceof ReplyException re) {
            if (re.failureType() == ReplyFailure.NO_HANDLERS) {
                return "pdp_unavailable";
            }
            if (re.failureType() == ReplyFailure.TIMEOUT) {
                return "evaluation_timeout";
            }
        }
        // A no-snapshot reply is a "wait a moment" state, not a timeout or a fault - say so.
        return isNoSnapshot(t) ? "pdp_unavailable" : "evaluation_failed";
    }
}
