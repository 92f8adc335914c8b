/*
 * Converts plain JSON to Avro datums and back without the single-key type wrap. Decoding hands the
 * JSON's UTF-8 bytes to a JsonGenericRecordReader built once per instance. STRICT gives that
 * reader a listener that throws on a field the schema lacks; LENIENT gives it none. Encoding first
 * writes the datum as Avro binary, then has the converter turn those bytes into JSON, so both
 * directions go through the same schema. The two shared constants are the only instances, and
 * their fields are fixed at construction.
 */
package com.mineza.policy.transform.avro.codec;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.transform.avro.exceptions.SerializationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

import tech.allegro.schema.json2avro.converter.JsonAvroConverter;
import tech.allegro.schema.json2avro.converter.JsonGenericRecordReader;
import tech.allegro.schema.json2avro.converter.UnknownFieldListener;

/**
 * The UNWRAPPED JSON-to-Avro codec — decodes and encodes plain JSON with no
 * {@code {"namespace.Type": value}} datum wrap.
 *
 * <p>{@link #STRICT} throws on JSON fields the schema doesn't declare; {@link #LENIENT} drops them.
 */
final class UnwrappedAvroJsonCodec implements AvroJsonCodec {

    /**
     * Throwing here stops the whole decode at the first undeclared field, and the message names
     * that field and its JSON pointer.
     */
    static final UnwrappedAvroJsonCodec STRICT = new UnwrappedAvroJsonCodec(
        (name, value, pointer) -> {
            throw new SerializationException(
                "Unknown JSON field '" + name + "' at " + pointer + " not declared in the Avro schema");
        });

    static final UnwrappedAvroJsonCodec LENIENT = new UnwrappedAvroJsonCodec(null);

    private final JsonGenericRecordReader reader;
    private final JsonAvroConverter converter = new JsonAvroConverter();
    private final EncoderFactory encoderFactory = EncoderFactory.get();

    private UnwrappedAvroJsonCodec(final UnknownFieldListener listener) {
        // null listener = lenient: the converter drops undeclared fields silently.
        reader = listener == null ? new JsonGenericRecordReader()
                : new JsonGenericRecordReader(new ObjectMapper(), listener);
    }

    @Override
    public Object jsonToDatum(final String json, final Schema schema) {
        try {
            return reader.read(json.getBytes(StandardCharsets.UTF_8), schema);
        } catch (SerializationException e) {
            // Rethrown unchanged so a strict-listener failure keeps its own message instead of
            // being wrapped a second time.
            throw e;
        } catch (RuntimeException e) {
            // A strict unknown-field listener throws from inside the parse; surface our own exception.
            if (e.getCause() instanceof SerializationException cause) {
                // Only one level of wrapping is undone; a deeper-nested cause falls through to the
                // generic decode error below.
                throw cause;
            }
            throw new SerializationException("Error decoding unwrapped JSON to Avro datum", e);
        }
    }

    @Override
    public String datumToJson(final Object datum, final Schema schema) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Passing null asks the factory for a new encoder instead of reusing an old one.
            final BinaryEncoder encoder = encoderFactory.binaryEncoder(out, null);
            new GenericDatumWriter<>(schema).write(datum, encoder);
            // The binary encoder buffers, so it must be flushed before the byte array is taken, or
            // the converter may see a truncated record.
            encoder.flush();
            final byte[] jsonBytes = converter.convertToJson(out.toByteArray(), schema);
            return new String(jsonBytes, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            throw new SerializationException("Error encoding Avro datum to unwrapped JSON", e);
        }
    }
}
