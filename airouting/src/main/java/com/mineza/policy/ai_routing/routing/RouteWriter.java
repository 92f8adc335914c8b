package com.mineza.policy.ai_routing.routing;

import com.mineza.policy.ai_routing.selector.Candidate;
import com.mineza.policy.ai_routing.selector.Ordering;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;

/**
 * Carries the routing decision downstream. Two writes:
 *
 * <ul>
 *   <li>model override - the first candidate's model is written to the override attribute;</li>
 *   <li>endpoint pin - when the first candidate is pinned to a provider, the request endpoint
 *       attribute is set to {@code <provider>:}. The attribute is removed when the first
 *       candidate is unpinned.</li>
 * </ul>
 *
 * <p>The full ordered attempt chain is written too, as an internal attribute (refs, first
 * candidate first), for downstream policies to read.
 */
public final class RouteWriter {

    /** Attribute carrying the model to use for the call. */
    public static final String ATTR_MODEL_OVERRIDE = "llmproxy.model.override";

    /**
     * Internal attribute carrying the ordered attempt chain (first candidate first).
     */
    public static final String ATTR_ROUTE_CANDIDATES = "llmproxy.route.candidates";

    private RouteWriter() {}

    /**
     * Write the override (and the endpoint pin when the head is pinned) for the given ordering.
     * The endpoint attribute is removed when the head is unpinned.
     */
    public static void write(HttpPlainExecutionContext ctx, Ordering ordering) {
        // Never EMPTY here: RoutingEngine returns before writing when the band has no candidates,
        // and head() would throw on an empty ordering.
        Candidate target = ordering.head();
        ctx.setAttribute(ATTR_MODEL_OVERRIDE, target.model());
        if (target.isPinned()) {
            // Pin the request to the head's provider so the override model goes to it.
            ctx.setAttribute("gravitee.attribute.request.endpoint", target.provider() + ":");
        } else {
            // Cleared so an endpoint attribute already on the context cannot send an unpinned
            // head's model to a specific provider.
            ctx.removeAttribute("gravitee.attribute.request.endpoint");
        }
        // Ordering copies its lists, so this chain is unmodifiable for the readers downstream.
        ctx.setInternalAttribute(ATTR_ROUTE_CANDIDATES, ordering.refs());
    }
}
