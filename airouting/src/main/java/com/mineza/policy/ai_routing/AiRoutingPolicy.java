package com.mineza.policy.ai_routing;

import com.mineza.policy.ai_routing.configuration.AiRoutingPolicyConfiguration;
import com.mineza.policy.ai_routing.routing.RoutingEngine;
import com.mineza.policy.ai_routing.routing.RoutingRejection;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;

import org.slf4j.Logger;

/**
 * Steers an AI request to a model chosen by the routing engine.
 *
 * <p>Routing {@link RoutingRejection rejections} interrupt the request with their failure. Any other
 * error leaves the model the caller requested unchanged.
 */
public class AiRoutingPolicy implements HttpPolicy {

    private static final Logger log = NodeLoggerFactory.getLogger(AiRoutingPolicy.class);

    private final RoutingEngine engine;

    public AiRoutingPolicy(final AiRoutingPolicyConfiguration configuration) {
        // Built once per policy instance, not per request.
        this.engine = new RoutingEngine(configuration);
    }

    @Override
    public String id() {
        // Also used as the bracketed prefix of the recovery log line.
        return "ai-routing";
    }

    @Override
    public Completable onRequest(final HttpPlainExecutionContext ctx) {
        // Only errors raised by route reach recover. A rejection becomes the interruption, and
        // every other error is absorbed so the request carries on.
        return engine.route(ctx).onErrorResumeNext(throwable -> recover(ctx, throwable));
    }

    private Completable recover(final HttpPlainExecutionContext ctx, final Throwable throwable) {
        if (throwable instanceof RoutingRejection rejection) {
            return ctx.interruptWith(rejection.failure());
        }

        // The throwable is passed so its stack trace is logged. Completing normally afterwards
        // leaves the request exactly as the caller sent it.
        ctx.withLogger(log).debug(
            "[{}] routing could not be applied, serving the model the caller requested unchanged",
            id(),
            throwable
        );
        return Completable.complete();
    }
}
