// Stand-in for the gateway's older HTTP execution context, as policies on the older policy interface see it.
package io.gravitee.gateway.reactive.api.context;

import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.reactivex.rxjava3.core.Completable;

public interface HttpExecutionContext extends BaseExecutionContext {
    HttpRequest request();

    Completable interruptWith(ExecutionFailure failure);

    /** The tracer of this exchange, or null when tracing is off. */
    Tracer getTracer();

    /** The resolver of entity names, or null when the gateway has none. */
    EntityResolver entityResolver();
}
