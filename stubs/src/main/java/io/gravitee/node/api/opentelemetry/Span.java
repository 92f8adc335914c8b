// Stand-in for the gateway node's tracing span.
package io.gravitee.node.api.opentelemetry;

public interface Span {
    Span withAttribute(String name, String value);

    Span withAttribute(String name, long value);
}
