/*
 * Settings for getting schemas from a registry: the serialization format, the resource name, and
 * where the schema id is found.
 */
package com.mineza.policy.transform.protobuf.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SchemaRegistryConfiguration {

    /**
     * A no-argument or builder construction leaves the format CONFLUENT.
     */
    @Builder.Default
    private SerializationFormat serializationFormat = SerializationFormat.CONFLUENT;

    private String resourceName;

    private SchemaIdLocationConfiguration id;
}
