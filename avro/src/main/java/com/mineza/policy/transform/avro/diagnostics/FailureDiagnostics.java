package com.mineza.policy.transform.avro.diagnostics;

import com.mineza.policy.transform.avro.configuration.SerializationFormat;

import io.gravitee.gateway.api.buffer.Buffer;
import io.netty.buffer.ByteBuf;

import java.util.Arrays;

/**
 * Stateless diagnostic helpers used to enrich the serialization failure logs of the Avro
 * policies.
 *
 * <p>Only <strong>at most 8 leading bytes</strong> of the payload are ever read, as an opaque
 * <em>prefix</em> (the Confluent magic byte, a 32-bit schema id, or the raw leading bytes of a
 * non-Confluent payload); the full body is never dumped. Cause messages are flattened to one
 * line and length-capped.
 */
public final class FailureDiagnostics {

    /** The byte that opens every Confluent-framed payload. */
    static final byte CONFLUENT_MAGIC_BYTE = 0x00;

    /** Confluent wire-format header length: 1 magic byte + 4 schema-id bytes. */
    static final int CONFLUENT_HEADER_LENGTH = 5;

    /** Maximum number of cause-chain levels rendered; guards against cyclic/deep chains. */
    public static final int MAX_CAUSE_DEPTH = 5;

    /**
     * Eight bytes cover the 5-byte Confluent header plus three more. Raising it lets more payload
     * content into logs.
     */
    private static final int PREFIX_BYTES = 8; // magic byte + schema id + a few wire bytes
    /**
     * Caps each cause message, so a full 5-level chain stays bounded at about 2.6k characters plus
     * class names.
     */
    private static final int MAX_CAUSE_MESSAGE_LENGTH = 512;

    private FailureDiagnostics() {}

    /**
     * Describes the Confluent wire-format framing of an input payload <strong>without</strong>
     * dumping its content. When the leading byte is the magic byte, the 32-bit schema id is read
     * at its fixed byte offset; otherwise the payload is treated as raw/unframed and its leading
     * bytes are shown in hex.
     *
     * @param payload    the raw input message body; may be {@code null}
     * @param declaredFm the configured serialization format, to flag a framing mismatch
     * @return e.g. {@code payloadBytes=37 wireFormat=confluent wireSchemaId=42},
     *     or {@code payloadBytes=none}
     */
    public static String payload(final Buffer payload, final SerializationFormat declaredFm) {
        try {
            if (payload == null) {
                return "payloadBytes=none";
            }
            final int length = payload.length();
            if (length == 0) {
                return "payloadBytes=0";
            }
            // The prefix can be shorter than the payload. A 3-byte body gives a 3-byte prefix,
            // which cannot hold a header and is shown as raw.
            final byte[] prefix = prefix(payload, length);
            final StringBuilder sb = new StringBuilder("payloadBytes=").append(length);
            // The length check must come first, because readSchemaId indexes bytes 1 to 4.
            if (prefix.length >= CONFLUENT_HEADER_LENGTH && prefix[0] == CONFLUENT_MAGIC_BYTE) {
                // For example, bytes 00 00 00 00 2A give wireSchemaId=42.
                final int wireSchemaId = readSchemaId(prefix);
                sb.append(" wireFormat=confluent wireSchemaId=").append(wireSchemaId);
                // A null declaredFm adds no hint on either branch.
                if (declaredFm == SerializationFormat.SIMPLE) {
                    sb.append(" hint=payload carries a Confluent header but serializationFormat is SIMPLE");
                }
            } else {
                sb.append(" wireFormat=raw firstBytes=").append(hex(prefix));
                if (declaredFm == SerializationFormat.CONFLUENT) {
                    sb.append(" hint=serializationFormat is CONFLUENT but payload has no 0x00 magic byte");
                }
            }
            return sb.toString();
        } catch (final RuntimeException e) {
            // Diagnostics must never disturb the request flow; degrade rather than cascade.
            return "payload=<unavailable>";
        }
    }

    /**
     * Renders the failure causal chain as a single bounded line, using the short
     * {@code Class: message} convention, e.g.
     * {@code AvroTypeException: No such field 'catId' <- SomeCauseException: ...}.
     *
     * @param throwable the thrown failure; may be {@code null}
     * @return the causal chain, or {@code "none"} when there is no throwable
     */
    public static String causeChain(final Throwable throwable) {
        try {
            if (throwable == null) {
                return "none";
            }
            final StringBuilder sb = new StringBuilder();
            Throwable current = throwable;
            int depth = 0;
            // The depth cap also stops cycles longer than one step (A -> B -> A), which the
            // self-cause check below does not catch.
            while (current != null && depth < MAX_CAUSE_DEPTH) {
                if (depth > 0) {
                    sb.append(" <- ");
                }
                sb.append(current.getClass().getSimpleName());
                if (current.getMessage() != null) {
                    sb.append(": ").append(singleLine(current.getMessage()));
                }
                final Throwable next = current.getCause();
                // A self-referential cause must terminate the walk, not spin forever.
                current = (next == current) ? null : next;
                depth++;
            }
            // A non-null current here means the walk stopped at MAX_CAUSE_DEPTH, and the marker
            // shows that causes were left out.
            if (current != null) {
                sb.append(" <- ...");
            }
            return sb.toString();
        } catch (final RuntimeException e) {
            return "cause=<unavailable>";
        }
    }

    /** Reads up to {@link #PREFIX_BYTES} leading bytes into a heap array (never mutates the source). */
    private static byte[] prefix(final Buffer payload, final int length) {
        // At most 8 bytes and never more than the payload length, so the fast path cannot read
        // past the readable bytes.
        final int size = Math.min(length, PREFIX_BYTES);
        try {
            // Fast path: does not advance the reader index of the (shared) message body.
            final ByteBuf nativeBuffer = payload.getNativeBuffer();
            final byte[] dst = new byte[size];
            // The absolute-index getBytes leaves readerIndex unchanged. Any runtime failure here,
            // including a null native buffer, falls back to the copy below.
            nativeBuffer.getBytes(nativeBuffer.readerIndex(), dst);
            return dst;
        } catch (final RuntimeException e) {
            // Portable fallback: copies the whole body, then keep only the tiny prefix.
            final byte[] all = payload.getBytes();
            return Arrays.copyOf(all, Math.min(all.length, PREFIX_BYTES));
        }
    }

    /** Big-endian read of the Confluent 32-bit schema id at its fixed offset (bytes 1–4). */
    private static int readSchemaId(final byte[] prefix) {
        // The & 0xFF mask stops sign extension: 00 00 01 00 gives 256. A set high bit in prefix[1]
        // gives a negative id.
        return ((prefix[1] & 0xFF) << 24)
            | ((prefix[2] & 0xFF) << 16)
            | ((prefix[3] & 0xFF) << 8)
            | (prefix[4] & 0xFF);
    }

    /** {@code 0x48656c6c} style hex dump of at most {@link #PREFIX_BYTES} bytes. */
    private static String hex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(2 + bytes.length * 2);
        sb.append("0x");
        for (final byte b : bytes) {
            // Produces two lowercase digits per byte. The masks handle negative bytes, so -1
            // renders as "ff".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** Flattens a possibly multi-line message and bounds its length. */
    private static String singleLine(final String message) {
        // Replaces each line break and the whitespace around it with one space, so "a \n  b"
        // becomes "a b".
        final String flattened = message.replaceAll("\\s*\\R\\s*", " ");
        // A truncated result is 512 characters followed by the suffix.
        return flattened.length() <= MAX_CAUSE_MESSAGE_LENGTH
            ? flattened
            : flattened.substring(0, MAX_CAUSE_MESSAGE_LENGTH) + "…(truncated)";
    }
}
