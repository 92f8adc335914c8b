package com.mineza.policy.transform.avro.message;

import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Maybe;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * {@link MessageContext} over Gravitee's http {@link Message} — a per-message wrapper
 * for operations on the message
 */
public final class HttpMessageContext implements MessageContext<Message> {

    /**
     * writeKey sets the avro-key attribute. readKey only ever reads the record-key attribute.
     */
    public static final String CONTEXT_ATTRIBUTE_KAFKA_AVRO_KEY = "gravitee.attribute.kafka.avroKey";
    public static final String CONTEXT_ATTRIBUTE_KAFKA_RECORD_KEY = "gravitee.attribute.kafka.recordKey";

    // Message metadata keys that may hold the Kafka record key.
    public static final String METADATA_KAFKA_KEY = "key";
    public static final String METADATA_KAFKA_KEY_BYTES = "keyBytes";

    // Header carrying the key as text, set by writeKey() when the message has key metadata.
    public static final String HEADER_DECODED_KAFKA_KEY = "X-Gravitee-Kafka-Key";

    // Message metadata keys reported by describe() when present. Each is read null-safely
    private static final String[] METADATA_KAFKA_COORDINATES = { "topic", "partition", "offset" };
    private final HttpMessageExecutionContext ctx;
    private final Message message;

    public HttpMessageContext(HttpMessageExecutionContext ctx, Message message) {
        this.ctx = ctx;
        this.message = message;
    }

    @Override
    public Message message() {
        return message;
    }

    @Override
    public Map<String, Object> attributes() {
        return message.attributes();
    }

    @Override
    public String headerAsString(String name) {
        return message.headers().get(name);
    }

    @Override
    public void setHeader(String name, String value) {
        message.headers().set(name, value);
    }

    @Override
    public Buffer readKey() {
        // Lookup order: the "keyBytes" metadata (byte[] or Buffer), then the "key" metadata
        // (byte[], Buffer, or String as UTF-8 bytes), then the record-key attribute (Buffer only).
        // The metadata is read, not consumed.
        if (message.metadata() != null) {
            Object metaBytes = message.metadata().get(METADATA_KAFKA_KEY_BYTES);
            // keyBytes wins when both entries exist. A keyBytes value of any other type falls
            // through to "key".
            if (metaBytes instanceof byte[] bytes) {
                return Buffer.buffer(bytes);
            }
            if (metaBytes instanceof Buffer buf) {
                return buf;
            }
            Object meta = message.metadata().get(METADATA_KAFKA_KEY);
            if (meta instanceof byte[] bytes) {
                return Buffer.buffer(bytes);
            }
            if (meta instanceof Buffer buf) {
                return buf;
            }
            if (meta instanceof String s) {
                return Buffer.buffer(s.getBytes(StandardCharsets.UTF_8));
            }
        }
        // This is also reached when metadata exists but neither entry has a usable type. Returns
        // null when nothing matches.
        Object stored = message.attribute(CONTEXT_ATTRIBUTE_KAFKA_RECORD_KEY);
        return stored instanceof Buffer buffer ? buffer : null;
    }

    @Override
    public Message writeKey(Buffer key) {
        // When the message carries key metadata, also expose a non-null key as a text header;
        // the key is always stored as the avro-key attribute.
        if (key != null && message.metadata() != null && message.metadata().containsKey(METADATA_KAFKA_KEY)) {
            // The header is added only when the metadata has "key", not "keyBytes". The attribute
            // below is written even for a null key.
            message.headers().set(HEADER_DECODED_KAFKA_KEY, key.toString());
        }
        return message.attribute(CONTEXT_ATTRIBUTE_KAFKA_AVRO_KEY, key);
    }

    @Override
    public Message writeContent(Buffer content) {
        return message.content(content);
    }

    @Override
    public TemplateEngine templateEngine() {
        return ctx.getTemplateEngine(message);
    }

    @Override
    public Maybe<Message> interrupt(String errorKey, String errorMessage) {
        // Every interruption reports status 500, whatever the error key.
        return ctx.interruptMessageWith(
            new ExecutionFailure(HTTP_INTERNAL_ERROR).key(errorKey).message(errorMessage)
        );
    }

    @Override
    public String describe() {
        try {
            // Lead with the message id when there is one
            StringBuilder sb = new StringBuilder(message.id() == null ? "message" : "messageId=" + message.id());
            // Append topic/partition/offset when present in the metadata.
            for (String coordinate : METADATA_KAFKA_COORDINATES) {
                // Any exception thrown while reading the id or metadata yields the fallback below.
                Object value = message.metadata() == null ? null : message.metadata().get(coordinate);
                if (value != null) {
                    sb.append(' ').append(coordinate).append('=').append(value);
                }
            }
            return sb.toString();
        } catch (RuntimeException e) {
            return "messageId=<unknown>";
        }
    }
}
