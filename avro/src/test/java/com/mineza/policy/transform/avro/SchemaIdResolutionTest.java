/*
 * Builds a json-to-avro policy in confluent format with a registry schema, then calls getSchemaID
 * with a header lookup function and an attribute map. This shows which id is resolved for each id
 * location and which inputs are refused.
 */
package com.mineza.policy.transform.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mineza.policy.transform.avro.configuration.AvroJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.avro.configuration.Conversion;
import com.mineza.policy.transform.avro.configuration.SchemaIdLocation;
import com.mineza.policy.transform.avro.configuration.SchemaLocation;
import com.mineza.policy.transform.avro.configuration.SerializationFormat;
import com.mineza.policy.transform.avro.exceptions.SchemaIdNotFoundException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Where a registry schema id is read from, and what counts as missing. */
class SchemaIdResolutionTest {

    /**
     * Every policy built here reads the entry named id, whatever its location.
     */
    private static AvroJsonTransformPolicy policy(SchemaIdLocation location, Integer value) {
        AvroJsonTransformPolicyConfiguration configuration = new AvroJsonTransformPolicyConfiguration();
        configuration.setConversion(Conversion.JSON_TO_AVRO);
        configuration.setSerializationFormat(SerializationFormat.CONFLUENT);
        configuration.setSchemaLocation(SchemaLocation.REGISTRY);
        configuration.setSchemaIdLocation(location);
        configuration.setSchemaIdValue(value);
        configuration.setSchemaIdEntry("id");
        return new AvroJsonTransformPolicy(configuration);
    }

    @Test
    void idsAreReadFromTheirLocationAndMissingOnesAreRefused() {
        AvroJsonTransformPolicy fromAttribute = policy(SchemaIdLocation.ATTRIBUTE, null);
        // A numeric attribute is truncated, not rounded, so 3.9 gives 3. A list gives its first
        // element parsed as a number.
        assertEquals(3, fromAttribute.getSchemaID(name -> null, Map.of("id", 3.9), null));
        assertEquals(12, fromAttribute.getSchemaID(name -> null, Map.of("id", List.of("12", "13")), null));
        // An empty list and a boolean both count as missing and throw SchemaIdNotFoundException.
        assertThrows(SchemaIdNotFoundException.class, () -> fromAttribute.getSchemaID(name -> null, Map.of("id", List.of()), null));
        assertThrows(SchemaIdNotFoundException.class, () -> fromAttribute.getSchemaID(name -> null, Map.of("id", true), null));

        AvroJsonTransformPolicy fromHeader = policy(SchemaIdLocation.HEADER, null);
        // The header function is asked for the entry, and a null answer counts as missing.
        assertEquals(8, fromHeader.getSchemaID(name -> "8", Map.of(), null));
        assertThrows(SchemaIdNotFoundException.class, () -> fromHeader.getSchemaID(name -> null, Map.of(), null));

        // INLINE with no configured value is missing as well, while no location at all resolves to
        // 1.
        assertThrows(SchemaIdNotFoundException.class, () -> policy(SchemaIdLocation.INLINE, null).getSchemaID(name -> null, Map.of(), null));
        assertEquals(1, policy(null, null).getSchemaID(name -> null, Map.of(), null));
    }
}
