package com.mineza.policy.transform.avro.message;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Map;

/**
 * A per-message wrapper for operations on the message, both shapes — the Kafka record
 * and the http entrypoint message ({@link Message})
 */
public interface MessageContext<T extends Message> {

    T message();

    Map<String, Object> attributes();

    /**
     * Both implementations return null when the header is absent.
     */
    String headerAsString(String name);

    void setHeader(String name, String value);

    Buffer readKey();

    /** Stores the key on the message and returns the message. */
    T writeKey(Buffer key);

    T writeContent(Buffer content);

    TemplateEngine templateEngine();

    /**
     * The HTTP shape fails with status 500. The Kafka shape fails with a Kafka error code.
     */
    Maybe<T> interrupt(String errorKey, String errorMessage);

    /** Compact correlation descriptor of the underlying message, woven into failure logs. */
    default String describe() {
        return "message";
    }

    /**
     * Routed through setHeader, so on Kafka this becomes a record header.
     */
    default void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }

    /**
     * KafkaMessageContext overrides this as a no-op.
     */
    default void setContentLength(int length) {
        setHeader("Content-Length", Integer.toString(length));
    }
}
