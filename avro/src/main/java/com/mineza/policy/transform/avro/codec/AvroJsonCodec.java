package com.mineza.policy.transform.avro.codec;

import com.mineza.policy.transform.avro.configuration.JsonEncoding;
import com.mineza.policy.transform.avro.configuration.UnknownFields;

import org.apache.avro.Schema;

/**
 * A codec for the wrapped/unwrapped JSON-to-Avro boundary:
 *
 * <ul>
 *   <li>WRAPPED -> Avro-JSON via {@link WrappedAvroJsonCodec} with the embedded
 *       {@code {"namespace.Type": value}} datum wrap.</li>
 *   <li>UNWRAPPED -> plain JSON, no datum wrap, via {@link UnwrappedAvroJsonCodec}: strict rejects
 *       undeclared JSON fields, lenient drops them.</li>
 * </ul>
 */
public interface AvroJsonCodec {

    /** Decode a JSON document into an Avro datum conforming to {@code schema}. */
    Object jsonToDatum(String json, Schema schema);

    /** Encode an Avro datum conforming to {@code schema} to a JSON document. */
    String datumToJson(Object datum, Schema schema);

    /**
     * Select the codec for the {@code JsonEncoding} x {@code UnknownFields} matrix: UNWRAPPED to plain JSON
     * with the chosen unknown-field policy, anything else to the datum-wrapped Avro-JSON dialect.
     */
    static AvroJsonCodec forConfig(final JsonEncoding jsonEncoding, final UnknownFields unknownFields) {
        // Any value other than UNWRAPPED, null included, selects the wrapped dialect.
        if (jsonEncoding != JsonEncoding.UNWRAPPED) {
            return WrappedAvroJsonCodec.INSTANCE;
        }
        // A null unknownFields falls to STRICT, so only an explicit LENIENT drops undeclared
        // fields.
        return unknownFields == UnknownFields.LENIENT ? UnwrappedAvroJsonCodec.LENIENT : UnwrappedAvroJsonCodec.STRICT;
    }
}
