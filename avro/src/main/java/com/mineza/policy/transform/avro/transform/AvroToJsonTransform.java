/*
 * Converts Avro binary messages into JSON text and can strip null fields from the result.
 * transform takes the raw bytes, finds the writer schema, decodes the datum with a generic reader
 * and passes it to the configured codec to render JSON. In Confluent format the schema id in the
 * 5-byte header is tried first, and the caller's id is the fallback; in plain format only the
 * caller's id is used. Every failure in the chain, a missing schema included, reaches the
 * subscriber as a SerializationException.
 */
package com.mineza.policy.transform.avro.transform;

import com.mineza.policy.transform.avro.codec.AvroJsonCodec;
import com.mineza.policy.transform.avro.configuration.AvroJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.avro.configuration.NullFields;
import com.mineza.policy.transform.avro.configuration.SerializationFormat;
import com.mineza.policy.transform.avro.configuration.Target;
import com.mineza.policy.transform.avro.exceptions.SchemaNotFoundException;
import com.mineza.policy.transform.avro.exceptions.SerializationException;
import com.mineza.policy.transform.avro.schema.SchemaProvider;
import com.mineza.policy.transform.avro.schema.SchemaWrapper;

import io.gravitee.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.nio.ByteBuffer;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;

public class AvroToJsonTransform implements Transform {

    /**
     * Compared with the first payload byte in Confluent mode; any other value rejects the message.
     */
    private static final int CONFLUENT_MAGIC_BYTE = 0x0;

    private final DecoderFactory decoderFactory;
    /**
     * Fixed at construction, it decides whether a 5-byte header is read before the Avro body.
     */
    private final SerializationFormat serializationFormat;
    private final SchemaProvider schemaProvider;
    private final AvroJsonCodec jsonCodec;
    private final JsonNullFieldStripper nullFieldStripper;

    public AvroToJsonTransform(AvroJsonTransformPolicyConfiguration configuration, SchemaProvider schemaProvider) {
        this.decoderFactory = DecoderFactory.get();
        this.serializationFormat = configuration.getSerializationFormat();
        this.schemaProvider = schemaProvider;
        this.jsonCodec = AvroJsonCodec.forConfig(configuration.getJsonEncoding(), configuration.getUnknownFields());
        // A null stripper means null fields are kept in the output.
        this.nullFieldStripper = (configuration.getNullFields() == NullFields.OMIT) ? JsonNullFieldStripper.INSTANCE : null;
    }

    /**
     * readerSchemaId is used only when the payload gives no schema; the returned buffer holds the
     * JSON text.
     */
    @Override
    public Single<Buffer> transform(final Buffer input, int readerSchemaId, final Target target) {
        return deserializeAvroToJson(input.getBytes(), readerSchemaId, target).map(Buffer::buffer);
    }

    private Single<String> deserializeAvroToJson(byte[] avroData, int readerSchemaId, Target target) {
        // A null byte array yields an empty string, and no schema is looked up.
        return avroData == null ? Single.just("") : deserializeAvro(avroData, readerSchemaId, target);
    }

    private Single<String> deserializeAvro(byte[] data, int readerSchemaId, Target target) throws SerializationException {
        // Wrapping the bytes in a Single turns exceptions thrown inside flatMap and map into error
        // signals. The final onErrorResumeNext then wraps them, so even a SchemaNotFoundException
        // arrives as the cause of a SerializationException.
        return Single
            .just(ByteBuffer.wrap(data))
            .flatMap(bb -> {
                // Length is taken before the header is read. extractSchemaFromPayload runs
                // immediately and advances the position past the Confluent header.
                final int length = bb.limit();
                // extractSchemaFromPayload is evaluated before the fallback argument, so the
                // header is consumed first. The fallback is subscribed only when the payload gives
                // no schema, for example when the provider doesn't know a Confluent id.
                return extractSchemaFromPayload(bb, target)
                    .switchIfEmpty(resolveSchema(readerSchemaId, target))
                    .switchIfEmpty(Single.error(() -> new SchemaNotFoundException(readerSchemaId)))
                    .map(schema -> {
                        // BYTES schemas are refused before any decoding, and the refusal reaches
                        // the caller wrapped like every other error.
                        if (schema.getType().equals(Schema.Type.BYTES)) {
                            throw new SerializationException("Can't transform binary in JSON");
                        }

                        return schema;
                    })
                    .map(schema -> {
                        // Example: a 105-byte Confluent message gives offset 5 and a datum length
                        // of 100. arrayOffset is added because the decoder reads the backing array
                        // directly.
                        final int offset = bb.position() + bb.arrayOffset();
                        DatumReader<?> reader = new GenericDatumReader<>(schema);
                        // Confluent framing: 1 magic byte followed by a 4-byte schema id
                        int datumLength = (isConfluentFormat()) ? length - 1 - 4 : length;
                        // Decoding is bounded by datumLength rather than the end of the array, and
                        // passing null means no earlier datum is reused.
                        final var datum = reader.read(null, decoderFactory.binaryDecoder(bb.array(), offset, datumLength, null));
                        String json = jsonCodec.datumToJson(datum, schema);
                        return nullFieldStripper != null ? nullFieldStripper.strip(json) : json;
                    });
            })
            .onErrorResumeNext(e -> Single.error(new SerializationException("Error deserializing Avro message", e)));
    }

    /**
     * Uses the target-scoped lookup when a target is given and the id-only lookup otherwise. An
     * empty result stays empty, so callers can chain a fallback.
     */
    private Maybe<Schema> resolveSchema(int readerSchemaId, Target target) {
        Maybe<SchemaWrapper> maybeSchema;
        if (target != null) {
            maybeSchema = schemaProvider.getSchemaByTarget(readerSchemaId, target);
        } else {
            maybeSchema = schemaProvider.getSchema(readerSchemaId);
        }
        return maybeSchema.map(SchemaWrapper::getSchema);
    }

    /**
     * Reads the header and resolves its id; in plain format it returns empty so that the caller's
     * id decides. Example: the bytes 00 00 00 00 07 give schema id 7, read big-endian by getInt.
     */
    private Maybe<Schema> extractSchemaFromPayload(ByteBuffer avroDataBuffer, Target target) {
        if (isConfluentFormat()) {
            // A payload shorter than 5 bytes throws BufferUnderflowException here. Because this
            // runs inside flatMap, it becomes an error signal.
            byte magicByte = avroDataBuffer.get();
            if (magicByte != CONFLUENT_MAGIC_BYTE) {
                return Maybe.error(new SerializationException("Payload is not Confluent format"));
            }
            int schemaId = avroDataBuffer.getInt();

            return resolveSchema(schemaId, target);
        }
        return Maybe.empty();
    }

    private boolean isConfluentFormat() {
        return serializationFormat == SerializationFormat.CONFLUENT;
    }
}
