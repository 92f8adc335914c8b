/*
 * Adapts a Kafka record to the shared MessageContext operations for one message: headers map to
 * record headers, key and content are read and replaced on the record itself, and interruption
 * fails the Kafka request with a generic server error. headerAsString also normalises numeric and
 * 4-byte binary values to decimal text.
 */
package com.mineza.policy.transform.avro.message;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Maybe;

import java.nio.ByteBuffer;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.protocol.Errors;

/**
 * {@link MessageContext} over Gravitee's {@link KafkaMessage} — a per-message wrapper for
 * operations on the message
 */
@Slf4j
public final class KafkaMessageContext implements MessageContext<KafkaMessage> {

    private final KafkaMessageExecutionContext ctx;
    private final KafkaMessage message;

    public KafkaMessageContext(KafkaMessageExecutionContext ctx, KafkaMessage message) {
        this.ctx = ctx;
        this.message = message;
    }

    @Override
    public KafkaMessage message() {
        return message;
    }

    @Override
    public Map<String, Object> attributes() {
        return message.attributes();
    }

    @Override
    public String headerAsString(String name) {
        // The exact name is tried first; the lowercase retry runs only when lowering changes the
        // name.
        Buffer header = message.recordHeaders().get(name);
        // Fall back to the lowercase header name
        if (header == null && !name.equals(name.toLowerCase())) {
            header = message.recordHeaders().get(name.toLowerCase());
        }
        if (header == null) {
            return null;
        }
        String text = header.toString();
        // Example: text "007" gives "7"; text "1234" parses as a number even though it is 4 bytes;
        // bytes 00 00 00 2A fail to parse and give "42".
        try {
            // Numeric text headers are returned in canonical form (e.g. leading zeros dropped)
            return Integer.toString(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            if (header.length() == 4) {
                // A non-numeric 4-byte header is read as a big-endian binary int32.
                return Integer.toString(ByteBuffer.wrap(header.getBytes()).getInt());
            }
            // Other text, including numbers too large for an int, is returned unchanged.
            return text;
        }
    }

    @Override
    public void setHeader(String name, String value) {
        this.message.putRecordHeader(name, Buffer.buffer(value));
    }

    @Override
    public Buffer readKey() {
        return message.key();
    }

    @Override
    public KafkaMessage writeKey(Buffer key) {
        return message.key(key);
    }

    @Override
    public KafkaMessage writeContent(Buffer content) {
        // content(...) does not return KafkaMessage statically, hence the cast back.
        return (KafkaMessage) message.content(content);
    }

    @Override
    public TemplateEngine templateEngine() {
        return ctx.getTemplateEngine(message);
    }

    @Override
    public Maybe<KafkaMessage> interrupt(String errorKey, String errorMessage) {
        // The error key and message reach only this debug log; the interruption carries just
        // UNKNOWN_SERVER_ERROR.
        log.debug("Interrupting Kafka message ({}): key={} message={}", describe(), errorKey, errorMessage);
        // Yields a Maybe that completes empty or errors, never emitting a message.
        return Maybe.fromCompletable(ctx.executionContext().interruptWith(Errors.UNKNOWN_SERVER_ERROR));
    }

    @Override
    public String describe() {
        try {
            return "topic=" + message.topic() + " partition=" + message.indexPartition() + " offset=" + message.offset();
        } catch (RuntimeException e) {
            // A failure reading any coordinate yields this placeholder instead of throwing.
            return "topic=<unknown>";
        }
    }

    /**
     * Replaces the interface default, which would otherwise add a Content-Length record header.
     */
    @Override
    public void setContentLength(int length) {
        // No Content-Length header is set on Kafka records
    }
}
