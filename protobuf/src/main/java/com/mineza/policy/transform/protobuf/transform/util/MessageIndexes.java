package com.mineza.policy.transform.protobuf.transform.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.common.utils.ByteUtils;

/**
 * The path of a message type within its schema, as the Confluent framing writes it after the schema id:
 * zig-zag varints, the count then each index, and the single 0 byte for the first message ([0]).
 */
public class MessageIndexes {

    private static final List<Integer> FIRST_MESSAGE = List.of(0);

    private final List<Integer> indexes;

    public MessageIndexes(List<Integer> indexes) {
        this.indexes = List.copyOf(indexes);
    }

    public byte[] toByteArray() {
        if (indexes.equals(FIRST_MESSAGE)) {
            return new byte[] { 0 };
        }
        ByteBuffer buffer = ByteBuffer.allocate((1 + indexes.size()) * 5);
        ByteUtils.writeVarint(indexes.size(), buffer);
        indexes.forEach(index -> ByteUtils.writeVarint(index, buffer));
        byte[] bytes = new byte[buffer.position()];
        buffer.flip().get(bytes);
        return bytes;
    }

    /** Reads the indexes at the buffer's position and moves past them. */
    public static MessageIndexes readFrom(ByteBuffer buffer) {
        int size = ByteUtils.readVarint(buffer);
        if (size == 0) {
            return new MessageIndexes(FIRST_MESSAGE);
        }
        List<Integer> indexes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            indexes.add(ByteUtils.readVarint(buffer));
        }
        return new MessageIndexes(indexes);
    }
}
