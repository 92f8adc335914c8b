/*
 * Converts a JSON body into Protobuf binary using a schema from the provider. transform resolves
 * the schema, parses the JSON into a Message against it, and serializes the message. In Confluent
 * format the output is prefixed with a zero magic byte, a four-byte schema id and message indexes
 * that locate the message type within the schema. The index search walks message types by name
 * segment, descending into nested types. When normalization is on it skips map-entry types, found
 * by merging each type's options and checking map_entry.
 */
package com.mineza.policy.transform.protobuf.transform;

import com.google.protobuf.Message;
import com.mineza.policy.transform.protobuf.configuration.ProtobufConfiguration;
import com.mineza.policy.transform.protobuf.configuration.ProtobufJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.protobuf.configuration.SerializationFormat;
import com.mineza.policy.transform.protobuf.exceptions.SchemaNotFoundException;
import com.mineza.policy.transform.protobuf.exceptions.SerializationException;
import com.mineza.policy.transform.protobuf.schema.SchemaProvider;
import com.mineza.policy.transform.protobuf.transform.util.MessageIndexes;
import com.squareup.wire.schema.internal.parser.MessageElement;
import com.squareup.wire.schema.internal.parser.OptionElement;
import com.squareup.wire.schema.internal.parser.TypeElement;

import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaUtils;
import io.gravitee.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Single;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsonToProtobufTransform implements Transform {
    /**
     * First byte of every Confluent-framed payload.
     */
    private static final int CONFLUENT_MAGIC_BYTE = 0;
    /**
     * Option key marking a map-entry message type; matched after one leading dot is stripped from
     * option names.
     */
    private static final String MAP_ENTRY = "map_entry";

    private final ProtobufJsonTransformPolicyConfiguration configuration;
    private final ProtobufConfiguration protobufConfig;
    private final SchemaProvider schemaProvider;

    public JsonToProtobufTransform(ProtobufJsonTransformPolicyConfiguration configuration,
                                   SchemaProvider schemaProvider) {
        this.configuration = configuration;
        this.schemaProvider = schemaProvider;
        this.protobufConfig = configuration.getProtobuf();
    }

    @Override
    public Single<Buffer> transform(Buffer input, int schemaId) {
        // An empty lookup becomes SchemaNotFoundException. The header id comes from the wrapper
        // rather than from schemaId.
        return schemaProvider.getSchema(schemaId)
                .switchIfEmpty(Single.error(() -> new SchemaNotFoundException(schemaId)))
                .map(wrapper -> {
                    // toObject returns Object, so the cast throws ClassCastException if the result
                    // is not a Message.
                    Object datum = toProtobuf(input.toString(), wrapper.getSchema());
                    return serializeProtobuf((Message) datum, wrapper.getSchemaId(), wrapper.getSchema());
                })
                .map(Buffer::buffer);
    }


    private Object toProtobuf(String json, ProtobufSchema schema) throws SerializationException {
        try {
            // Any exception from parsing is rewrapped as SerializationException with the cause
            // kept.
            return ProtobufSchemaUtils.toObject(json, schema);
        } catch (Exception e) {
            throw new SerializationException("Error serializing Protobuf message", e);
        }
    }

    private byte[] serializeProtobuf(
            Message datum,
            int schemaId,
            ProtobufSchema schema) throws SerializationException {

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The framing must come before the message bytes; in other formats the output is only
            // the encoded message.
            if (isConfluentFormat()) {

                out.write(CONFLUENT_MAGIC_BYTE);
                // ByteBuffer is big-endian by default, so id 5 is written as bytes 00 00 00 05.
                out.write(ByteBuffer.allocate(Integer.BYTES).putInt(schemaId).array());

                MessageIndexes indexes
                        = toMessageIndexes(
                        schema,
                        datum.getDescriptorForType().getFullName(), protobufConfig.isNormalizeSchema());

                out.write(indexes.toByteArray());
            }
            datum.writeTo(out);
            return out.toByteArray();
        } catch (SerializationException | IOException e) {
            throw new SerializationException("Error serializing Protobuf message", e);
        }
    }
    /**
     * Builds the index path for a fully qualified name. It splits the name on dots and, for each
     * segment, counts message types in order until one has that name. The match's position is
     * recorded and the search moves into its nested types. A segment with no match adds nothing
     * and leaves the type list unchanged, so package segments normally fall through. Example:
     * "pkg.Outer.Inner", with top-level messages [Foo, Outer] and Outer nesting [Inner], gives [1,
     * 0].
     */
    public MessageIndexes toMessageIndexes(ProtobufSchema protobufSchema,String name, boolean normalize) {
        List<Integer> indexes = new ArrayList<>();
        String[] parts = name.split("\\.");
        List<TypeElement> types = protobufSchema.rawSchema().getTypes();
        for (String part : parts) {
            int i = 0;
            for (TypeElement type : types) {
                // Enums and other non-message types are skipped without advancing i, so they do
                // not count toward the index.
                if (!(type instanceof MessageElement)) {
                    continue;
                }
                if (normalize) {
                    // Boolean.valueOf treats only "true" (in any case) as true; any other
                    // rendering, including a merged map's, counts as not a map entry.
                    boolean isMapEntry = findOption(type.getOptions())
                            .map(o -> Boolean.valueOf(o.getValue().toString()))
                            .orElse(false);
                    // A skipped map entry also leaves i unchanged, so indexes count only the
                    // remaining messages.
                    if (isMapEntry) {
                        continue;
                    }
                }
                if (type.getName().equals(part)) {
                    indexes.add(i);
                    // Later segments are matched only among this type's nested types.
                    types = type.getNestedTypes();
                    break;
                }
                i++;
            }
        }
        return new MessageIndexes(indexes);
    }

    /**
     * Returns the merged option named map_entry, or empty if the type has none.
     */
    private Optional<OptionElement> findOption(List<OptionElement> options) {
        return Optional.ofNullable(mergeOptions(options).get(MAP_ENTRY));
    }


    /**
     * Keys options by name with one leading dot removed, so ".map_entry" and "map_entry" share a
     * key. Each value goes through transform, and duplicate keys are combined through merge.
     */
    private Map<String, OptionElement> mergeOptions(List<OptionElement> options) {
        return options.stream().collect(Collectors.toMap(
                o -> o.getName().startsWith(".") ? o.getName().substring(1) : o.getName(),
                this::transform,
                this::merge
        ));
    }

    /**
     * Rewrites an OPTION-kind element, whose value is another option, into a MAP element so
     * duplicates can be merged as maps. Other kinds pass through unchanged, so a second call on a
     * MAP result is a no-op.
     */
    protected OptionElement transform(OptionElement option) {
        if (option.getKind() == OptionElement.Kind.OPTION) {
            Map<String, ?> map = transformOptionMap(option);
            return new OptionElement(option.getName(), OptionElement.Kind.MAP, map, option.isParenthesized());
        } else {
            return option;
        }
    }

    /**
     * Recursively turns a chain of OPTION elements into nested singleton maps keyed by each inner
     * option's name. BOOLEAN, ENUM and NUMBER leaves are wrapped as OptionPrimitive to keep their
     * kind, and other kinds keep their raw value. Example: an option whose value is option x of
     * kind BOOLEAN with value true becomes {x: OptionPrimitive(BOOLEAN, true)}.
     */
    private static Map<String, ?> transformOptionMap(OptionElement option) {
        if (option.getKind() != OptionElement.Kind.OPTION) {
            throw new IllegalArgumentException("Expected option of kind OPTION");
        }
        OptionElement value = (OptionElement) option.getValue();
        Object mapValue = value.getValue();
        OptionElement.Kind kind = value.getKind();
        if (kind == OptionElement.Kind.BOOLEAN
                || kind == OptionElement.Kind.ENUM
                || kind == OptionElement.Kind.NUMBER) {
            mapValue = new OptionElement.OptionPrimitive(kind, mapValue);
        } else if (kind == OptionElement.Kind.OPTION) {
            mapValue = transformOptionMap(value);
        }
        return Collections.singletonMap(value.getName(), mapValue);
    }

    /**
     * Combines two options that share a key. When both are maps, the maps are merged key by key;
     * clashing values are collected into an insertion-ordered list without duplicates, flattening
     * values that are already lists. Example: {x: 1} with {x: 2} gives {x: [1, 2]}, and {x: 1}
     * with {x: 1} gives {x: [1]}. Otherwise the replacement wins outright.
     */
    protected OptionElement merge(OptionElement existing, OptionElement replacement) {
        replacement = transform(replacement);
        if (existing.getKind() == OptionElement.Kind.MAP
                && replacement.getKind() == OptionElement.Kind.MAP) {
            Map<String, ?> existingMap = (Map<String, ?>) existing.getValue();
            Map<String, ?> replacementMap = (Map<String, ?>) replacement.getValue();
            Map<String, Object> mergedMap = new LinkedHashMap<>(existingMap);
            for (Map.Entry<String, ?> entry : replacementMap.entrySet()) {
                mergedMap.merge(entry.getKey(), entry.getValue(), (v1, v2) -> {
                    Set<Object> set = new LinkedHashSet<>();
                    if (v1 instanceof List<?> list) {
                        set.addAll(list);
                    } else {
                        set.add(v1);
                    }
                    if (v2 instanceof List<?> list) {
                        set.addAll(list);
                    } else {
                        set.add(v2);
                    }
                    return new ArrayList<>(set);
                });
            }
            // The merged option takes the replacement's name and parenthesization.
            return new OptionElement(
                    replacement.getName(), OptionElement.Kind.MAP, mergedMap, replacement.isParenthesized());
        } else {
            return replacement;
        }
    }

    private boolean isConfluentFormat() {
        return protobufConfig.getSerializationFormat() == SerializationFormat.CONFLUENT;
    }
}
