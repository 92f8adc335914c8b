/*
 * Describes where to read a schema id: origin names the source, and each static factory pairs it
 * with the one matching field, leaving the other fields at null or zero.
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
public class SchemaIdLocationConfiguration {

    private SchemaIdLocation origin;

    /**
     * Stays 0 unless set, so the attribute and header factories leave it at 0.
     */
    private int value;

    private String attributeName;

    private String headerName;

    /**
     * For example, inline(5) gives origin INLINE and value 5, with attributeName and headerName
     * null.
     */
    public static SchemaIdLocationConfiguration inline(final int value) {
        return builder()
            .value(value)
            .origin(SchemaIdLocation.INLINE)
            .build();
    }

    public static SchemaIdLocationConfiguration attribute(final String attributeName) {
        return builder()
            .attributeName(attributeName)
            .origin(SchemaIdLocation.ATTRIBUTE)
            .build();
    }

    public static SchemaIdLocationConfiguration header(final String headerName) {
        return builder()
            .headerName(headerName)
            .origin(SchemaIdLocation.HEADER)
            .build();
    }
}
