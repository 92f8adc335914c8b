// Stand-in for the Confluent schema registry's Protobuf schema (served by no registry here): the .proto text
// parsed by wire-schema, and the descriptor of its first message built from it by Apicurio's converter.
package io.confluent.kafka.schemaregistry.protobuf;

import com.google.protobuf.Descriptors;
import com.squareup.wire.schema.internal.parser.ProtoFileElement;
import com.squareup.wire.schema.internal.parser.ProtoParser;

import io.apicurio.registry.utils.protobuf.schema.FileDescriptorUtils;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProtobufSchema {

    private final ProtoFileElement rawSchema;
    /** The imported schemas: import name to .proto text. */
    private final Map<String, String> resolvedReferences;
    private Descriptors.Descriptor descriptor;

    public ProtobufSchema(String schemaString) {
        this(schemaString, List.of(), Map.of(), null, null);
    }

    public ProtobufSchema(
        String schemaString,
        List<SchemaReference> references,
        Map<String, String> resolvedReferences,
        Integer version,
        String name
    ) {
        this.rawSchema = parse(schemaString);
        this.resolvedReferences = resolvedReferences == null ? Map.of() : resolvedReferences;
    }

    public ProtoFileElement rawSchema() {
        return rawSchema;
    }

    /** The descriptor of the schema's first message. */
    public synchronized Descriptors.Descriptor toDescriptor() {
        if (descriptor == null) {
            Map<String, ProtoFileElement> dependencies = new LinkedHashMap<>();
            resolvedReferences.forEach((importName, content) -> dependencies.put(importName, parse(content)));
            descriptor = FileDescriptorUtils.toDescriptor(FileDescriptorUtils.firstMessage(rawSchema).getName(), rawSchema, dependencies);
        }
        return descriptor;
    }

    private static ProtoFileElement parse(String schemaString) {
        return ProtoParser.Companion.parse(FileDescriptorUtils.DEFAULT_LOCATION, schemaString);
    }
}
