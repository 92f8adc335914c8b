// Stand-in for the gateway's message: what flows through message APIs, with its headers, metadata and attributes.
package io.gravitee.gateway.reactive.api.message;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;

import java.util.Map;

public interface Message {
    String id();

    Buffer content();

    Message content(Buffer content);

    HttpHeaders headers();

    Map<String, Object> metadata();

    Map<String, Object> attributes();

    <T> T attribute(String name);

    Message attribute(String name, Object value);
}
