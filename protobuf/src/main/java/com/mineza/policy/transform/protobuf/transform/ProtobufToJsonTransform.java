/*
 * Converts Protobuf binary bodies into JSON text. In Confluent format the payload's first byte
 * must be zero, and the next four bytes name a writer schema that is fetched from the provider.
 * Otherwise, or if that lookup is empty, the schema for the caller's reader id is used. The bytes
 * after any framing are parsed into a DynamicMessage against the schema's descriptor and printed
 * with a JsonFormat printer configured from the JSON settings. Failures in the pipeline are
 * rewrapped as SerializationException.
 */
package com.mineza.policy.transform.protobuf.transform;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.util.JsonFormat;
import com.mineza.policy.transform.protobuf.configuration.JSONConfiguration;
import com.mineza.policy.transform.protobuf.configuration.ProtobufConfiguration;
import com.mineza.policy.transform.protobuf.configuration.ProtobufJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.protobuf.configuration.SerializationFormat;
import com.mineza.policy.transform.protobuf.exceptions.SerializationException;
import com.mineza.policy.transform.protobuf.schema.SchemaProvider;
import com.mineza.policy.transform.protobuf.schema.SchemaWrapper;
import com.mineza.policy.transform.protobuf.transform.util.MessageIndexes;

import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;
import io.gravitee.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Optional;

public class ProtobufToJsonTransform implements Transform {
    private static final int CONFLUENT_MAGIC_BYTE = 0;

    private final ProtobufJsonTransformPolicyConfiguration configuration;
    private final SchemaProvider schemaProvider;

    public ProtobufToJsonTransform(
            ProtobufJsonTransformPolicyConfiguration configuration,
            SchemaProvider schemaProvider) {
        this.configuration = configuration;
        this.schemaProvider = schemaProvider;
    }

    @Override
    public Single<Buffer> transform(Buffer input, int readerSchemaId) {
        return deserializeProtobufToJson(input.getBytes(), readerSchemaId)
                .map(Buffer::buffer);
    }

    private Single<String> deserializeProtobufToJson(byte[] protobufBytes, int readerSchemaId) {
        // A null body becomes an empty JSON string rather than an error.
        if (protobufBytes == null) {
            return Single.just("");
        }

        return deserializeProtobuf(protobufBytes, readerSchemaId);
    }

    private Single<String> deserializeProtobuf(byte[] payload, int readerSchemaId)
            throws SerializationException {

        return Single.just(ByteBuffer.wrap(payload))
                .flatMap(buffer -> {
                    // The full length is taken before extractSchemaFromPayload moves this buffer's
                    // position past the magic byte and id.
                    int length = buffer.limit();
                    // The order of lookups matters: the writer schema from the payload comes
                    // first, then the reader id, then an error.
                    return extractSchemaFromPayload(buffer)
                            .switchIfEmpty(schemaProvider.getSchema(readerSchemaId).map(
                                    SchemaWrapper::getSchema))
                            .switchIfEmpty(Single.error(() -> new SerializationException("No schema provided")))
                            .map(
                                    schema -> {
                                        // Without framing nothing has been read, so parsing starts
                                        // at the first byte of the wrapped array.
                                        int start = buffer.position() + buffer.arrayOffset();
                                        int payloadLength = length;

                                        if (isConfluentFormat()) {
                                            // The framing is reread from a fresh buffer because
                                            // the shared one was already consumed; getByteBuffer
                                            // checks the magic byte again.
                                            ByteBuffer byteBuffer = getByteBuffer(payload);
                                            byteBuffer.getInt(); // skip schema id
                                            // Example: a 20-byte payload gives 20 - 1 - 4 = 15,
                                            // which still counts the index bytes.
                                            // ByteArrayInputStream caps the end at the array
                                            // length, so the stream still stops at the payload's
                                            // last byte.
                                            payloadLength = length - 1 - Integer.BYTES; // magic byte and schema id

                                            // Read only to move past the indexes; the returned
                                            // value is discarded.
                                            MessageIndexes.readFrom(byteBuffer);
                                            start = byteBuffer.position();
                                        }

                                        DynamicMessage message =
                                                DynamicMessage.parseFrom(
                                                        schema.toDescriptor(),
                                                        new ByteArrayInputStream(
                                                                buffer.array(),
                                                                start,
                                                                payloadLength));

                                        return getPrinter().print(message);
                                    });
                })
                .onErrorResumeNext(th -> Single.error(new SerializationException("Error deserializing Protobuf message",th)));
    }

    /**
     * In Confluent mode this reads the magic byte and the four-byte big-endian id from the shared
     * buffer. A wrong first byte is an error, not a fallback. Example: bytes 00 00 00 00 07 look
     * up schema 7.
     */
    private Maybe<ProtobufSchema> extractSchemaFromPayload(ByteBuffer buffer) {
        if (isConfluentFormat()) {
            if (buffer.get() != CONFLUENT_MAGIC_BYTE) {
                return Maybe.error(new SerializationException("Payload is not Confluent format"));
            }

            int schemaId = buffer.getInt();
            return schemaProvider.getSchema(schemaId).map(SchemaWrapper::getSchema);
        }

        // Empty here makes the caller fall back to the reader schema.
        return Maybe.empty();
    }

    protected ByteBuffer getByteBuffer(byte[] payload) {
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        if (buffer.get() != CONFLUENT_MAGIC_BYTE) {
            throw new SerializationException("Unknown magic byte!");
        } else {
            return buffer;
        }
    }

    /**
     * A new printer is built for each message, and each option returns a new printer, so the
     * result has to be reassigned.
     */
    private JsonFormat.Printer getPrinter() {
        JsonFormat.Printer printer = JsonFormat.printer();
        JSONConfiguration jsonConfig = configuration.getJson();
        if (jsonConfig.isPreservingProtoFieldNames()) {
            printer = printer.preservingProtoFieldNames();
        }
        if (jsonConfig.isSortingMapKeys()) {
            printer = printer.sortingMapKeys();
        }
        if (jsonConfig.isOmittingInsignificantWhitespace()) {
            printer = printer.omittingInsignificantWhitespace();
        }

        return printer;
    }

    private boolean isConfluentFormat() {
        // A missing protobuf section counts as not Confluent.
        return Optional.ofNullable(configuration.getProtobuf())
                .map(ProtobufConfiguration::getSerializationFormat)
                .filter(format -> format == SerializationFormat.CONFLUENT).isPresent();
    }
}
