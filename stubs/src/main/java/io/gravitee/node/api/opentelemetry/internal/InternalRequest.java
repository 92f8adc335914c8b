// Stand-in for the gateway node's internal span request: the name and attributes of a span to start.
package io.gravitee.node.api.opentelemetry.internal;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class InternalRequest {

    private final String name;
    private final Map<String, String> attributes;
}
