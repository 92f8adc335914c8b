/*
 * Covers MessageIndexes encoding and reading, and how JsonToProtobufTransform turns a message's
 * full name into its index path.
 */
package com.mineza.policy.transform.protobuf.transform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mineza.policy.transform.protobuf.configuration.ProtobufJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.protobuf.transform.util.MessageIndexes;

import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The Confluent message indexes: their wire encoding and the path of a message in its schema. */
class MessageIndexesTest {

    @Test
    void indexesAreZigZagVarintsWithASingleZeroForTheFirstMessage() {
        assertArrayEquals(new byte[] { 0 }, new MessageIndexes(List.of(0)).toByteArray());
        // Count 2 and indexes 1 and 0 zig-zag to 4, 2 and 0.
        assertArrayEquals(new byte[] { 4, 2, 0 }, new MessageIndexes(List.of(1, 0)).toByteArray());
        // 64 zig-zags to 128, which is the two-byte varint 0x80 0x01, after the count 1 written as
        // 2.
        assertArrayEquals(new byte[] { 2, (byte) 0x80, 0x01 }, new MessageIndexes(List.of(64)).toByteArray());

        ByteBuffer framed = ByteBuffer.wrap(new byte[] { 4, 2, 6, 42 });
        assertArrayEquals(new MessageIndexes(List.of(1, 3)).toByteArray(), MessageIndexes.readFrom(framed).toByteArray());
        // Reading consumed bytes 4, 2, 6 (count 2, indexes 1 and 3) and stopped before 42.
        assertEquals(3, framed.position());
        assertArrayEquals(new byte[] { 0 }, MessageIndexes.readFrom(ByteBuffer.wrap(new byte[] { 0, 42 })).toByteArray());
    }

    @Test
    void aMessagePathCountsOnlyMessagesAtEachLevel() {
        ProtobufSchema schema = new ProtobufSchema(
            "syntax = \"proto3\";\npackage demo;\nmessage Z {}\nenum E { A = 0; }\nmessage Outer {\n  message First {}\n  message Inner {}\n}\n"
        );
        JsonToProtobufTransform transform = new JsonToProtobufTransform(new ProtobufJsonTransformPolicyConfiguration(), null);

        // Enum E is skipped, so Outer is message 1 after Z, and Inner is 1 after First, giving [1,
        // 1], which encodes as 4, 2, 2.
        assertArrayEquals(new byte[] { 4, 2, 2 }, transform.toMessageIndexes(schema, "demo.Outer.Inner", false).toByteArray());
        assertArrayEquals(new byte[] { 0 }, transform.toMessageIndexes(schema, "demo.Z", false).toByteArray());
    }
}
