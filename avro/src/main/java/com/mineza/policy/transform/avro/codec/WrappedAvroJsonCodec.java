/*
 * Converts between Avro datums and Avro's own JSON encoding, where each union branch appears as a
 * single-key object naming its type. Decoding runs a GenericDatumReader over a JsonDecoder built
 * for the schema. Encoding runs a GenericDatumWriter into a JsonEncoder that writes to an
 * in-memory buffer. The single INSTANCE serves every caller and creates a new reader or writer on
 * each call. Only IOException is turned into SerializationException; other runtime exceptions pass
 * through unchanged.
 */
package com.mineza.policy.transform.avro.codec;

import com.mineza.policy.transform.avro.exceptions.SerializationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.JsonDecoder;
import org.apache.avro.io.JsonEncoder;

/**
 * The WRAPPED JSON-to-Avro codec: native Avro-JSON with the single-key {@code {"namespace.Type": value}}
 * wrap for unions and named types.
 */
final class WrappedAvroJsonCodec implements AvroJsonCodec {

    static final WrappedAvroJsonCodec INSTANCE = new WrappedAvroJsonCodec();

    private final DecoderFactory decoderFactory = DecoderFactory.get();
    private final EncoderFactory encoderFactory = EncoderFactory.get();

    private WrappedAvroJsonCodec() {
    }

    @Override
    public Object jsonToDatum(final String json, final Schema schema) {
        try {
            final GenericDatumReader<Object> reader = new GenericDatumReader<>(schema);
            final JsonDecoder jsonDecoder = decoderFactory.jsonDecoder(schema, json);
            // A null reuse target makes the reader build a new datum on every call.
            return reader.read(null, jsonDecoder);
        } catch (IOException e) {
            throw new SerializationException("Error decoding wrapped JSON to Avro datum", e);
        }
    }

    @Override
    public String datumToJson(final Object datum, final Schema schema) {
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final JsonEncoder encoder = encoderFactory.jsonEncoder(schema, output);
            // Full names are written as union keys, e.g. "namespace.Type" rather than "Type",
            // which the decoder needs in order to match the branch.
            encoder.setIncludeNamespace(true);
            final DatumWriter<Object> writer = new GenericDatumWriter<>(schema);
            writer.write(datum, encoder);
            // The encoder buffers its output, so the buffer holds the complete JSON only after
            // this flush.
            encoder.flush();
            output.flush();
            return output.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SerializationException("Error encoding Avro datum to wrapped JSON", e);
        }
    }
}
