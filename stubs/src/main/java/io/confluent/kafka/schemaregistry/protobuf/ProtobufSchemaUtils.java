// Stand-in for the Confluent schema registry's Protobuf utilities (served by no registry here): JSON read into a
// message of a schema by protobuf-java-util's JSON parser.
package io.confluent.kafka.schemaregistry.protobuf;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

public final class ProtobufSchemaUtils {

    private ProtobufSchemaUtils() {}

    /** The JSON as a message of the schema's first message type. */
    public static Object toObject(String json, ProtobufSchema schema) throws InvalidProtocolBufferException {
        DynamicMessage.Builder message = DynamicMessage.newBuilder(schema.toDescriptor());
        JsonFormat.parser().merge(json, message);
        return message.build();
    }
}
