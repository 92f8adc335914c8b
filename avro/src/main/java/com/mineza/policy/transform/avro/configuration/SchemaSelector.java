/*
 * Mutable holder, with Lombok accessors and both constructors, describing where a schema id comes
 * from: a location, a numeric value, or an entry name.
 */
package com.mineza.policy.transform.avro.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SchemaSelector {

    private SchemaIdLocation schemaIdLocation;
    private Integer schemaIdValue;
    private String schemaIdEntry;
}
