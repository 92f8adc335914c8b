package com.mineza.policy.usageratelimit.core;

import com.mineza.policy.usageratelimit.core.configuration.MissingUsagePolicy;
import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;
import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfigurationValidator;
import com.mineza.policy.usageratelimit.core.configuration.Strategy;
import com.mineza.policy.usageratelimit.core.reservation.Reservation;
import com.mineza.policy.usageratelimit.core.reservation.UsageEstimator;
import com.mineza.policy.usageratelimit.core.reservation.UsageEstimators;
import com.mineza.policy.usageratelimit.core.window.WindowResolver;

import io.gravitee.common.util.Maps;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.base.BasePolicy;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.ratelimit.KeyFactory;
import io.gravitee.ratelimit.Pair;
import io.gravitee.ratelimit.PolicyRateLimitException;
import io.gravitee.reporter.api.v4.metric.AdditionalMetric;
import io.gravitee.repository.ratelimit.api.RateLimitService;
import io.gravitee.repository.ratelimit.model.RateLimit;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.Context;
import io.vertx.rxjava3.core.RxHelper;
import io.vertx.rxjava3.core.Vertx;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Shared rate-limit enforcer for APIM policies whose usage is only known once the response is
 * available.
 *
 * <h2>How a request flows</h2>
 * <ol>
 *   <li><b>OnRequest (this engine)</b> — resolves the counter key and the limit, applies an optional
 *       <em>reservation</em>, increments the counter, and decides whether to overflow before the
 *       request reaches the upstream.</li>
 *   <li><b>OnResponse</b> — a callback registered at request time passes the response chunks through
 *       unchanged and settles the reservation once the stream completes. When a reservation is
 *       enabled, a cancelled stream is settled too.</li>
 * </ol>
 *
 * <p>Each policy contributes a {@link UsageRateLimitProfile} supplying its APIM keys, metric names
 * and messages.</p>
 */
public class UsageRateLimitEngine {

    private static final Logger log = NodeLoggerFactory.getLogger(UsageRateLimitEngine.class);

    /** Policy-namespaced so several engines can keep their reservations apart on one request. */
    static final String ATTR_RESERVATION_PREFIX = "usage-ratelimit.reservation.";

    private final UsageExtractor extractor;
    private final UsageRateLimitConfigurable configurable;
    private final UsageRateLimitProfile profile;
    private final KeyFactory keyFactory;
    private final UsageEstimator estimator;
    private final String reservationAttribute;

    @SuppressWarnings("this-escape")
    public UsageRateLimitEngine(
        UsageExtractor extractor,
        UsageRateLimitConfigurable configurable,
        UsageRateLimitProfile profile
    ) {
        // Validation runs before the key factory and estimator are built, so an invalid rate
        // configuration fails engine construction rather than a request.
        RateLimitConfigurationValidator.validate(configurable.getRate());

        this.extractor = extractor;
        this.configurable = configurable;
        this.profile = profile;
        this.keyFactory = new KeyFactory(extractor.keyNamespace());
        this.estimator = UsageEstimators.forConfiguration(configurable.getRate());
        // Keyed by namespace, so engines with different namespaces on the same request never read
        // or settle each other's reservation.
        this.reservationAttribute = ATTR_RESERVATION_PREFIX + extractor.keyNamespace();

        // Only logged once, at construction; the override itself happens in counterAsync on every
        // counter call.
        warnIfStrategyIsOverridden();
    }

    /**
     * Stage 1: claim quota at request admission and register the response-side settlement.
     */
    public Completable onRequest(HttpPlainExecutionContext ctx, BasePolicy policy) {
        // Deferred so the component lookup and hook registration happen per subscription, not when
        // the Completable is built.
        return Completable.defer(() -> {
            RateLimitService rateLimitService = ctx.getComponent(RateLimitService.class);
            // Without a counter backend the request fails as a server error whatever the
            // configured strategy.
            if (rateLimitService == null) {
                String errorMessage = profile.serverErrorMessage();
                ctx.metrics().setErrorMessage(errorMessage);
                return Completable.error(
                    PolicyRateLimitException.serverError(profile.keys().serverError(), errorMessage)
                );
            }

            // Registered before the counter is touched, so the hook exists on every path. After an
            // overflow no reservation is stored and settlement does nothing.
            registerSettlement(ctx, policy, rateLimitService);

            RateLimitConfiguration rate = configurable.getRate();
            Single<String> rateLimitKey = keyFactory.createRateLimitKey(ctx, rate);
            Single<Long> limitSingle = resolveLimit(ctx, rate);

            return Single
                .zip(rateLimitKey, limitSingle, Pair::new)
                .flatMapCompletable(pair -> {
                    long limit = pair.limit();
                    String key = pair.key();
                    // Always within [0, limit]. With no reservation the increment is 0 and the
                    // call just reads the current counter.
                    long reserved = reservationFor(key, limit);

                    Single<RateLimit> rateLimitSingle = rateLimitService.incrementAndGet(
                        key,
                        reserved,
                        counterAsync(),
                        () -> createRateLimit(key, ctx)
                    );

                    return observeOnVertxContext(rateLimitSingle)
                        .flatMapCompletable(rateLimit -> {
                            // Strictly greater: a counter equal to the limit is admitted. Example:
                            // limit 1000, counter 990, reserved 20 gives 1010, so the 20 are
                            // refunded and the overflow reports 990.
                            if (rateLimit.getCounter() > limit) {
                                // give the reservation back first and only then fail with the overflow
                                return refund(rateLimitService, key, reserved, limit, ctx).andThen(
                                    Completable.defer(() ->
                                        overflow(
                                            withoutOwnHold(rateLimit, reserved),
                                            rateLimit.getResetTime(),
                                            limit,
                                            rate,
                                            ctx
                                        )
                                    )
                                );
                            }

                            // With a reservation, headers and the held figure come from request
                            // time. Without one, settle sets the headers from the settled counter.
                            if (reservationEnabled()) {
                                long held = withoutOwnHold(rateLimit, reserved);
                                addHeaders(ctx, held, rateLimit.getResetTime(), limit);
                                addHeldMetric(ctx, held);
                            }

                            // Unlike the headers, this counter includes this request's own
                            // reservation.
                            publishConsumption(ctx, rateLimit.getCounter(), limit);

                            // Stored only for admitted requests; settle reads it to know what to
                            // correct and in which window.
                            ctx
                                .putInternalAttribute(
                                    reservationAttribute,
                                    new Reservation(key, reserved, rateLimit.getResetTime(), limit)
                                );

                            return Completable.complete();
                        })
                        .onErrorResumeNext(throwable -> errorManagement(ctx, throwable, limit, key));
                });
        });
    }

    /**
     * Registers the response-side hook that settles the reservation. The body passes through
     * unchanged; a cancelled stream is settled as well when a reservation is enabled.
     */
    private void registerSettlement(
        HttpPlainExecutionContext ctx,
        BasePolicy policy,
        RateLimitService rateLimitService
    ) {
        ctx.addActionOnResponse(
            policy,
            c ->
                c
                    .response()
                    .onChunks(chunks -> {
                        Flowable<Buffer> settled = chunks.concatWith(
                            // deferred, so settlement only runs once the stream completes; a cancelled
                            // stream never reaches it here
                            Completable.defer(() -> settle(c, rateLimitService))
                        );

                        // Cancellation settles fire-and-forget with errors dropped.
                        // claimSettlement in settle keeps the cancel and completion paths from
                        // both settling.
                        return reservationEnabled()
                            ? settled.doOnCancel(() -> settle(c, rateLimitService).onErrorComplete().subscribe())
                            : settled;
                    })
        );
    }

    /**
     * Settles a reservation against the usage actually reported by the provider. The callback
     * registered by {@link #onRequest} uses the same settlement.
     */
    @NonNull
    public Completable commitUsage(HttpPlainExecutionContext ctx, RateLimitService rateLimitService) {
        // Shares the once-only claim with the response hook, so calling this as well as the hook
        // settles only once.
        return settle(ctx, rateLimitService);
    }

    /**
     * Adjusts the counter by the difference between authoritative usage and what was reserved, then
     * republishes the figures. Never fails a finished response: a counter error is only logged.
     */
    Completable settle(HttpPlainExecutionContext ctx, RateLimitService rateLimitService) {
        return Completable.defer(() -> {
            Reservation reservation = ctx.getInternalAttribute(reservationAttribute);
            // No reservation after an overflow or before stage 1 ran. claimSettlement makes any
            // later call a no-op.
            if (reservation == null || !reservation.claimSettlement()) {
                return Completable.complete();
            }

            long actual =
                switch (extractor.resolve(ctx)) {
                    // Only measured amounts feed the estimator; zero and unmeasured outcomes leave
                    // its estimates untouched.
                    case UsageOutcome.Measured m -> { estimator.observe(reservation.key(), m.amount()); yield m.amount(); }
                    case UsageOutcome.BillableZero z -> 0L;
                    case UsageOutcome.Unmeasured u -> {
                        warnMissingUsage(ctx, u.reason());
                        // Fail-closed charges at least the reservation and at least the fallback.
                        // Example: reserved 500, fallback 100 charges 500. Otherwise nothing is
                        // charged.
                        yield extractor.missingUsagePolicy() == MissingUsagePolicy.FAIL_CLOSED
                            ? Math.max(reservation.amount(), extractor.missingUsageFallback())
                            : 0L;
                    }
                };

            // after a window rollover the reservation is no longer in the counter, so the whole
            // measurement is committed as fresh consumption
            long delta = reservation.windowRolledOver(System.currentTimeMillis())
                ? actual
                : actual - reservation.amount();
            // Example: reserved 500, measured 320 gives -180, which hands 180 back. A zero delta
            // just reads the counter, so the figures below are reported all the same.
            Single<RateLimit> rateLimitSingle = rateLimitService.incrementAndGet(
                reservation.key(),
                delta,
                counterAsync(),
                () -> createRateLimit(reservation.key(), ctx)
            );

            // A negative delta can take the counter below zero, so the floor is restored before
            // figures are reported.
            return observeOnVertxContext(rateLimitSingle)
                .flatMap(rateLimit -> restoreFloor(rateLimitService, reservation.key(), rateLimit, ctx))
                .doOnSuccess(rateLimit -> {
                    // Without a reservation no headers were set at request time, so they come from
                    // the settled counter here.
                    if (!reservationEnabled()) {
                        addHeaders(ctx, rateLimit.getCounter(), rateLimit.getResetTime(), reservation.limit());
                    }
                    addMetrics(ctx, rateLimit.getCounter(), reservation.limit());
                    addWindowMetric(ctx, rateLimit.getResetTime());
                })
                .ignoreElement()
                .onErrorResumeNext(throwable -> {
                    ctx
                        .withLogger(log)
                        .warn("Unable to settle usage rate limit for key {}", reservation.key(), throwable);
                    return Completable.complete();
                });
        });
    }

    // brings a counter that went negative back to zero; a failure to do so keeps the original result
    private Single<RateLimit> restoreFloor(
        RateLimitService rateLimitService,
        String key,
        RateLimit rateLimit,
        HttpPlainExecutionContext ctx
    ) {
        // Example: counter -80 is raised by 80 to reach 0.
        if (rateLimit.getCounter() >= 0) {
            return Single.just(rateLimit);
        }

        ctx
            .withLogger(log)
            .warn(
                "Usage rate limit counter for key {} went negative ({}), restoring it to zero",
                key,
                rateLimit.getCounter()
            );

        // On failure the negative result is still reported rather than failing settlement.
        return observeOnVertxContext(rateLimitService.incrementAndGet(key, -rateLimit.getCounter(), counterAsync(), () -> createRateLimit(key, ctx)))
            .onErrorReturnItem(rateLimit);
    }

    /**
     * A synchronous incrementAndGet can finish on a backend IO thread that carries no Vert.x context,
     * so the result is observed back on the current Vert.x context, when there is one, before code
     * touches the request ({@code ctx.metrics()}, {@code ctx.response()}).
     */
    private Single<RateLimit> observeOnVertxContext(Single<RateLimit> single) {
        Context vertxContext = Vertx.currentContext();
        // With no current Vert.x context the result is observed on whichever thread completes it.
        return vertxContext == null ? single : single.observeOn(RxHelper.scheduler(vertxContext));
    }

    private long reservationFor(String key, long limit) {
        // A zero or negative limit never reserves.
        if (limit <= 0) {
            return 0L;
        }
        long reserved = estimator.estimate(key);
        // Example: estimate 1500 with limit 1000 reserves 1000; an estimate of 0 or less reserves
        // nothing.
        return reserved <= 0 ? 0L : Math.min(reserved, limit);
    }

    private Completable refund(
        RateLimitService rateLimitService,
        String key,
        long reserved,
        long limit,
        HttpPlainExecutionContext ctx
    ) {
        // Nothing was added, so there is nothing to hand back and no backend call is made.
        if (reserved <= 0) {
            return Completable.complete();
        }

        // hands back the reservation of a request that overflowed; a failure is only logged
        return observeOnVertxContext(rateLimitService.incrementAndGet(key, -reserved, counterAsync(), () -> createRateLimit(key, ctx)))
            .ignoreElement()
            .onErrorResumeNext(throwable -> {
                ctx.withLogger(log).warn("Unable to refund usage rate limit reservation for key {}", key, throwable);
                return Completable.complete();
            });
    }

    /** What the counter held before this request's reservation landed. */
    private static long withoutOwnHold(RateLimit rateLimit, long reserved) {
        // Example: counter 1010 with 20 reserved gives 990; the result never drops below 0.
        return Math.max(0, rateLimit.getCounter() - reserved);
    }

    private void warnIfStrategyIsOverridden() {
        if (configurable.isAsync() && reservationEnabled()) {
            log.warn(
                "{} is configured with {} and a {} reservation. A reservation requires an "
                        + "authoritative counter, so the asynchronous strategy is ignored and the policy "
                        + "behaves as {}.",
                extractor.keyNamespace(),
                configurable.getStrategy(),
                configurable.getRate().getReservationStrategy(),
                Strategy.FALLBACK_PASS_THROUGH
            );
        }
    }

    /**
     * Whether counter calls may take the asynchronous path. A reservation needs the authoritative
     * synchronous result regardless of the configured strategy.
     */
    private boolean counterAsync() {
        // Any reservation forces the synchronous path, whatever the strategy says.
        return configurable.isAsync() && !reservationEnabled();
    }

    /**
     * Resolves the effective limit, evaluating {@code limitExpression} when no static limit is set.
     * An empty evaluation result is treated as {@code 0}.
     */
    private Single<Long> resolveLimit(HttpPlainExecutionContext ctx, RateLimitConfiguration rate) {
        // A positive static limit wins; 0 or negative falls through to the expression.
        if (rate.getLimit() > 0) {
            return Single.just(rate.getLimit());
        }

        return ctx
            .getTemplateEngine()
            .eval(rate.limitExpression(), Double.class)
            .defaultIfEmpty(0.0)
            .map(rate::fromEvaluatedLimit);
    }

    private boolean reservationEnabled() {
        RateLimitConfiguration rate = configurable.getRate();
        // A null rate configuration counts as no reservation.
        return rate != null && rate.isReservationEnabled();
    }

    /**
     * Reports usage that could not be measured as an execution warning. Under
     * {@link MissingUsagePolicy#FAIL_CLOSED} the request's error key and message are set as well.
     */
    private void warnMissingUsage(HttpPlainExecutionContext ctx, String reason) {
        String warnKey = profile.keys().missingUsageWarn();
        // Profiles without a missing-usage key emit neither warning nor error key. Settlement
        // still charges per the missing-usage policy.
        if (warnKey == null) {
            return;
        }

        String message = profile.missingUsageWarnMessage(reason);

        // Only fail-closed marks the request with an error key; fail-open just warns.
        if (extractor.missingUsagePolicy() == MissingUsagePolicy.FAIL_CLOSED) {
            ctx.metrics().setErrorKey(warnKey);
            ctx.metrics().setErrorMessage(message);
        }

        ctx.warnWith(new ExecutionWarn(warnKey).message(message));
    }

    private Completable overflow(
        long counter,
        long resetTime,
        long limit,
        RateLimitConfiguration rate,
        HttpPlainExecutionContext ctx
    ) {
        // The counter and reset time are boxed as Long into the failure parameters, which
        // errorManagement relies on to report headers and metrics.
        String overflowMessage = profile.formatOverflowMessage(limit, rate, counter);
        ctx.metrics().setErrorKey(profile.keys().overflow());
        ctx.metrics().setErrorMessage(overflowMessage);
        return Completable.error(
            PolicyRateLimitException.overflow(
                profile.keys().overflow(),
                overflowMessage,
                Maps
                    .builder()
                    .put("limit", limit)
                    .put("period_time", rate.getPeriodTime())
                    .put("period_unit", rate.getPeriodTimeUnit())
                    .put("counter", counter)
                    .put("reset_time", resetTime)
                    .put("reset_strategy", rate.getResetStrategy())
                    .put("timezone", rate.getTimezone())
                    .build()
            )
        );
    }

    private RateLimit createRateLimit(String key, HttpPlainExecutionContext ctx) {
        // A new counter starts at 0 with a reset time computed from now. Its limit is the static
        // limit, which is 0 or less when the limit comes from an expression.
        final long now = System.currentTimeMillis();
        RateLimitConfiguration rateLimitConfiguration = configurable.getRate();
        long resetTime = WindowResolver
            .forConfiguration(rateLimitConfiguration)
            .computeResetTime(now, rateLimitConfiguration);
        RateLimit rateLimit = new RateLimit(key);
        rateLimit.setCounter(0L);
        rateLimit.setLimit(rateLimitConfiguration.getLimit());
        rateLimit.setResetTime(resetTime);
        rateLimit.setSubscription(ctx.getAttribute("gravitee.attribute.user-id"));
        return rateLimit;
    }

    private Completable errorManagement(
        HttpPlainExecutionContext ctx,
        Throwable throwable,
        long limit,
        String key
    ) {
        // Rate-limit failures, including overflow, interrupt the request regardless of strategy.
        if (throwable instanceof PolicyRateLimitException ex) {
            Map<String, Object> parameters = ex.getExecutionFailure().parameters();
            // headers and metrics are only reported when the failure carries the counter
            if (parameters != null && parameters.get("counter") instanceof Long counter) {
                // A missing reset time is reported as -1, which addWindowMetric skips.
                long resetTime = parameters.get("reset_time") instanceof Long t ? t : -1L;
                addHeaders(ctx, counter, resetTime, limit);
                addMetrics(ctx, counter, limit);
                addWindowMetric(ctx, resetTime);
            }

            return ctx.interruptWith(ex.getExecutionFailure());
        }

        // Any other error is treated as the counter being unavailable and handled per strategy.
        return switch (configurable.getStrategy()) {
            case BLOCK_ON_INTERNAL_ERROR -> ctx.interruptWith(
                PolicyRateLimitException
                    .overflow(profile.keys().blockOnInternalError(), profile.internalErrorBlockMessage(), throwable)
                    .getExecutionFailure()
            );
            case FALLBACK_PASS_THROUGH, ASYNC_MODE -> {
                // counter unknown: report zero usage with an unknown reset time
                addHeaders(ctx, 0, -1, limit);
                addMetrics(ctx, 0, limit);
                // the counter could not be consulted, so no quota was held
                if (key != null && ctx.getInternalAttribute(reservationAttribute) == null) {
                    ctx.putInternalAttribute(reservationAttribute, new Reservation(key, 0L, 0L, limit));
                }
                ctx.warnWith(
                    new ExecutionWarn(profile.keys().notApplied())
                        .message(profile.notAppliedMessage())
                        .cause(throwable)
                );
                yield Completable.complete();
            }
        };
    }

    private void addHeaders(HttpPlainExecutionContext ctx, long counter, long resetTime, long limit) {
        if (!configurable.isAddHeaders()) {
            return;
        }
        UsageRateLimitContext.UsageRateLimitHeaderNames headerNames = profile.headerNames();
        HttpHeaders headers = ctx.response().headers();
        headers.set(headerNames.limit(), Long.toString(limit));
        // Remaining never goes below 0, e.g. limit 1000 with counter 1010 gives 0.
        headers.set(headerNames.remaining(), Long.toString(Math.max(0, limit - counter)));
        headers.set(headerNames.reset(), Long.toString(resetTime));
    }

    /**
     * Publishes the counter after this request's increment so a pipeline stage that runs later on the
     * same request can read it. The attribute names are taken from the configured profile; nothing is
     * published when the profile defines none.
     */
    private void publishConsumption(HttpPlainExecutionContext ctx, long counter, long limit) {
        UsageRateLimitContext.ConsumptionAttributes attributes = profile.consumptionAttributes();
        if (attributes == null) {
            return;
        }
        ctx.setAttribute(attributes.consumed(), counter);
        ctx.setAttribute(attributes.remaining(), Math.max(0, limit - counter));
        // The ratio is skipped for a zero or negative limit to avoid dividing by it. Example: 250
        // of 1000 gives 0.25.
        if (limit > 0) {
            ctx.setAttribute(attributes.consumedRatio(), (double) counter / limit);
        }
    }

    private void addWindowMetric(HttpPlainExecutionContext ctx, long resetTime) {
        // Skipped when the profile has no window metric or the reset time is unknown (-1) or 0.
        if (profile.windowMetricName() == null || resetTime <= 0) {
            return;
        }
        ctx
            .metrics()
            .getAdditionalMetrics()
            .add(new AdditionalMetric.LongMetric(profile.windowMetricName(), resetTime));
    }

    private void addHeldMetric(HttpPlainExecutionContext ctx, long held) {
        if (profile.heldMetricName() == null) {
            return;
        }
        ctx
            .metrics()
            .getAdditionalMetrics()
            .add(new AdditionalMetric.LongMetric(profile.heldMetricName(), held));
    }

    private void addMetrics(HttpPlainExecutionContext ctx, long counter, long limit) {
        Collection<AdditionalMetric> additionalMetrics = ctx.metrics().getAdditionalMetrics();
        // Unlike the window and held metrics, these names are always emitted, so every profile
        // must define them.
        additionalMetrics.add(new AdditionalMetric.LongMetric(profile.quotaMetricName(), counter));
        additionalMetrics.add(new AdditionalMetric.LongMetric(profile.maxMetricName(), limit));
    }
}
