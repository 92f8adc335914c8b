// Stand-in for the gateway's tracer: records the spans of one exchange, for the gateway stand-in to print.
package com.mineza.gateway;

import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.gravitee.node.api.opentelemetry.Span;
import io.gravitee.node.api.opentelemetry.internal.InternalRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class RecordingTracer implements Tracer {

    /** A span as recorded: its attributes, and how it ended (null while open). */
    static final class RecordedSpan implements Span {

        public final String name;
        public final Map<String, Object> attributes = new LinkedHashMap<>();
        public String end;

        RecordedSpan(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes.putAll(attributes);
        }

        @Override
        public Span withAttribute(String name, String value) {
            attributes.put(name, value);
            return this;
        }

        @Override
        public Span withAttribute(String name, long value) {
            attributes.put(name, value);
            return this;
        }
    }

    /**
     * One random 32-hex-digit id, read from no incoming trace context.
     */
    private final String traceId = UUID.randomUUID().toString().replace("-", "");
    final List<RecordedSpan> spans = new ArrayList<>();

    @Override
    public String traceId() {
        return traceId;
    }

    @Override
    public synchronized Span startSpanFrom(InternalRequest request) {
        RecordedSpan span = new RecordedSpan(request.getName(), request.getAttributes());
        spans.add(span);
        return span;
    }

    /**
     * Nothing reaches OpenTelemetry: ending only marks the recorded span, and any other Span fails
     * the cast.
     */
    @Override
    public void end(Span span) {
        ((RecordedSpan) span).end = "ok";
    }

    @Override
    public void endOnError(Span span, Throwable throwable) {
        ((RecordedSpan) span).end = "error: " + throwable;
    }

    @Override
    public void endOnError(Span span, String message) {
        ((RecordedSpan) span).end = "error: " + message;
    }
}
