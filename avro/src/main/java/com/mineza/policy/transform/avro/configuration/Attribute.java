/*
 * Holds one entry's source, inline schema definition and schema selector, with Lombok-generated
 * constructors and accessors.
 */
package com.mineza.policy.transform.avro.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Attribute {

    private String source;

    private String schemaDefinition;

    private SchemaSelector schemaSelector;
}
