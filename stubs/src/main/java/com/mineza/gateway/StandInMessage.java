// Part of the gateway stand-in: a message of a message exchange, or a Kafka record.
package com.mineza.gateway;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;

import java.util.LinkedHashMap;
import java.util.Map;

class StandInMessage implements KafkaMessage {

    private final String id;
    private final HttpHeaders headers = new HttpHeaders();
    private final Map<String, Object> metadata = new LinkedHashMap<>();
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final Map<String, Buffer> recordHeaders = new LinkedHashMap<>();
    private final String topic;
    private final int partition;
    private final long offset;
    private Buffer content;
    private Buffer key;

    StandInMessage(String id, String topic, int partition, long offset) {
        this.id = id;
        this.topic = topic;
        this.partition = partition;
        this.offset = offset;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public Buffer content() {
        return content;
    }

    @Override
    public StandInMessage content(Buffer content) {
        this.content = content;
        return this;
    }

    @Override
    public HttpHeaders headers() {
        return headers;
    }

    @Override
    public Map<String, Object> metadata() {
        return metadata;
    }

    @Override
    public Map<String, Object> attributes() {
        return attributes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T attribute(String name) {
        return (T) attributes.get(name);
    }

    @Override
    public StandInMessage attribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    @Override
    public Buffer key() {
        return key;
    }

    @Override
    public StandInMessage key(Buffer key) {
        this.key = key;
        return this;
    }

    @Override
    public Map<String, Buffer> recordHeaders() {
        return recordHeaders;
    }

    @Override
    public StandInMessage putRecordHeader(String name, Buffer value) {
        recordHeaders.put(name, value);
        return this;
    }

    @Override
    public String topic() {
        return topic;
    }

    @Override
    public int indexPartition() {
        return partition;
    }

    @Override
    public long offset() {
        return offset;
    }

    /** What the expression language sees as {@code message}. */
    Map<String, Object> view() {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", id);
        view.put("content", content == null ? null : content.toString());
        view.put("headers", BaseExchange.headers(headers));
        view.put("metadata", metadata);
        view.put("attributes", attributes);
        view.put("key", key == null ? null : key.toString());
        Map<String, String> record = new LinkedHashMap<>();
        recordHeaders.forEach((name, value) -> record.put(name, value.toString()));
        view.put("recordHeaders", record);
        view.put("topic", topic);
        return view;
    }
}
