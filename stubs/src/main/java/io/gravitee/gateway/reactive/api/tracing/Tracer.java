// Stand-in for the gateway's tracer: starts and ends the spans of an exchange.
package io.gravitee.gateway.reactive.api.tracing;

import io.gravitee.node.api.opentelemetry.Span;
import io.gravitee.node.api.opentelemetry.internal.InternalRequest;

public interface Tracer {
    String traceId();

    Span startSpanFrom(InternalRequest request);

    void end(Span span);

    void endOnError(Span span, Throwable throwable);

    void endOnError(Span span, String message);
}
