// Stand-in for the gateway's Kafka record: key, record headers, topic, partition and offset.
package io.gravitee.gateway.reactive.api.message.kafka;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.message.Message;

import java.util.Map;

public interface KafkaMessage extends Message {
    Buffer key();

    KafkaMessage key(Buffer key);

    Map<String, Buffer> recordHeaders();

    KafkaMessage putRecordHeader(String name, Buffer value);

    String topic();

    int indexPartition();

    long offset();
}
