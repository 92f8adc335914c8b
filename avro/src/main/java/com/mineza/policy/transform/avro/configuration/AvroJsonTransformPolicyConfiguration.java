package com.mineza.policy.transform.avro.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The Avro/JSON transformation: its direction and framing, where the schema comes from (the inline definition or
 * a registry resource with the schema id's location), the key and value mappings of messages, and the JSON side's
 * encoding, unknown fields and null fields.
 */
@Getter
@Setter
@NoArgsConstructor
public class AvroJsonTransformPolicyConfiguration implements PolicyConfiguration {

    private Conversion conversion;

    private SerializationFormat serializationFormat;

    private SchemaLocation schemaLocation;

    /** The inline schema, used when neither mapping is configured. */
    private String schemaDefinition;

    /** The schema registry resource, by name. */
    private String resourceName;

    /** Where the registry schema id is read when no mapping names its own. */
    private SchemaIdLocation schemaIdLocation;

    private Integer schemaIdValue;

    /** The header or attribute holding the schema id. */
    private String schemaIdEntry;

    private Attribute keyMapping;

    private Attribute valueMapping;

    private OnError onError = OnError.INTERRUPT;

    private JsonEncoding jsonEncoding;

    private UnknownFields unknownFields;

    private NullFields nullFields;
}
