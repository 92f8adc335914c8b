/*
 * Converts JSON text into Avro binary and can prefix it with the Confluent header. transform looks
 * up the schema by id, or by id and target, lets the configured codec turn the JSON into a datum
 * for that schema, then encodes the datum with a generic writer into a byte array. An empty lookup
 * fails with SchemaNotFoundException, while codec errors reach the subscriber as thrown.
 */
package com.mineza.policy.transform.avro.transform;

import com.mineza.policy.transform.avro.codec.AvroJsonCodec;
import com.mineza.policy.transform.avro.configuration.AvroJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.avro.configuration.SerializationFormat;
import com.mineza.policy.transform.avro.configuration.Target;
import com.mineza.policy.transform.avro.exceptions.SchemaNotFoundException;
import com.mineza.policy.transform.avro.exceptions.SerializationException;
import com.mineza.policy.transform.avro.schema.SchemaProvider;
import com.mineza.policy.transform.avro.schema.SchemaWrapper;

import io.gravitee.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import lombok.extern.slf4j.Slf4j;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

@Slf4j
public class JsonToAvroTransform implements Transform {

    private static final int CONFLUENT_MAGIC_BYTE = 0x0;

    private final EncoderFactory encoderFactory;

    /**
     * Kept whole; isConfluentFormat reads the format from it on every call.
     */
    private final AvroJsonTransformPolicyConfiguration configuration;

    private final SchemaProvider schemaProvider;

    private final AvroJsonCodec jsonCodec;

    public JsonToAvroTransform(AvroJsonTransformPolicyConfiguration configuration, SchemaProvider schemaProvider) {
        this.encoderFactory = EncoderFactory.get();
        this.configuration = configuration;
        this.schemaProvider = schemaProvider;
        this.jsonCodec = AvroJsonCodec.forConfig(configuration.getJsonEncoding(), configuration.getUnknownFields());
    }

    @Override
    public Single<Buffer> transform(final Buffer input, int schemaId, final Target target) {
        // The JSON input is read as a string before it is converted.
        return serializeJsonToAvro(input.toString(), schemaId, target).map(Buffer::buffer);
    }

    private Single<byte[]> serializeJsonToAvro(final String json, int schemaId, final Target target) {
        Maybe<SchemaWrapper> maybeSchema;
        // A null target selects the id-only lookup.
        if (target == null) {
            maybeSchema = schemaProvider.getSchema(schemaId);
        } else {
            maybeSchema = schemaProvider.getSchemaByTarget(schemaId, target);
        }
        // An empty schema lookup becomes a SchemaNotFoundException.
        return maybeSchema
            .switchIfEmpty(Single.error(() -> new SchemaNotFoundException(schemaId)))
            .map(entry -> {
                // Exceptions from the codec are thrown outside serializeAvro, so its wrapping
                // doesn't apply to them.
                var datum = jsonCodec.jsonToDatum(json, entry.getSchema());
                // The header gets the wrapper's id, not the requested one, so inline schemas
                // always write 1.
                return serializeAvro(datum, entry.getSchemaId(), entry.getSchema());
            });
    }

    /**
     * In Confluent mode the output is the magic byte, a 4-byte id, then the Avro body; in plain
     * mode it is the body alone.
     */
    private byte[] serializeAvro(Object payload, int schemaId, Schema schema) throws SerializationException {
        try {
            var out = new ByteArrayOutputStream();
            // The header must come before the Avro body, because AvroToJsonTransform reads exactly
            // 5 bytes of framing first.
            if (isConfluentFormat()) {
                out.write(CONFLUENT_MAGIC_BYTE);
                // 4-byte schema id following the magic byte
                out.write(ByteBuffer.allocate(4).putInt(schemaId).array());
            }
            // The direct encoder writes straight into out without its own buffer, and passing null
            // means no encoder is reused.
            BinaryEncoder encoder = encoderFactory.directBinaryEncoder(out, null);
            GenericDatumWriter<Object> writer = new GenericDatumWriter<>(schema);
            writer.write(payload, encoder);
            // Flushing before toByteArray makes sure all encoded bytes are in the result.
            encoder.flush();

            byte[] bytes = out.toByteArray();
            // Closing a ByteArrayOutputStream has no effect, and the bytes were already copied.
            out.close();
            return bytes;
        } catch (SerializationException e) {
            throw e;
        } catch (RuntimeException | IOException e) {
            // avro serialize method throws AvroRuntimeException (which is a RuntimeException)
            throw new SerializationException("Error serializing Avro message", e);
        }
    }

    private boolean isConfluentFormat() {
        return configuration.getSerializationFormat() == SerializationFormat.CONFLUENT;
    }
}
