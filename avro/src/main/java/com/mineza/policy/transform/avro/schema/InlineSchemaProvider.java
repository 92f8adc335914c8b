/*
 * Parses the Avro schemas once, when the provider is built, and keeps them in one of two places.
 * If a key or value mapping is configured, each mapping's schema is stored under its target, and
 * only getSchemaByTarget can return it. If neither mapping is configured, the single top-level
 * schema definition is parsed instead, and both getSchema overloads return it.
 */
package com.mineza.policy.transform.avro.schema;

import com.mineza.policy.transform.avro.configuration.AvroJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.avro.configuration.SchemaLocation;
import com.mineza.policy.transform.avro.configuration.Target;
import com.mineza.policy.transform.avro.exceptions.InvalidConfigurationException;

import io.reactivex.rxjava3.core.Maybe;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.avro.Schema;

/**
 * Serves schemas parsed once from the policy configuration. Schema ids are ignored, and every
 * result carries DEFAULT_SCHEMA_ID; a schema that is not configured gives an empty result.
 */
public class InlineSchemaProvider implements SchemaProvider {

    /**
     * Stays null whenever any mapping is configured, so both getSchema overloads then complete
     * empty.
     */
    private Schema inlineSchema;

    private final Map<Target, Schema> inlineSchemas = new HashMap<>();

    public InlineSchemaProvider(AvroJsonTransformPolicyConfiguration configuration) {
        if (configuration.getSchemaLocation() != SchemaLocation.INLINE) {
            throw new InvalidConfigurationException("Invalid schema location '" + configuration.getSchemaLocation() + "'");
        }

        if (configuration.getKeyMapping() != null) {
            // Each mapping gets its own Schema.Parser, so the key and value schemas may reuse a
            // named type without a redefinition error. A parse failure is thrown out of the
            // constructor.
            inlineSchemas.put(Target.KEY, new Schema.Parser().parse(configuration.getKeyMapping().getSchemaDefinition()));
        }
        if (configuration.getValueMapping() != null) {
            inlineSchemas.put(Target.VALUE, new Schema.Parser().parse(configuration.getValueMapping().getSchemaDefinition()));
        }

        // Used only when no mapping exists. With just a key mapping, for example, a VALUE lookup
        // and both getSchema calls all come back empty.
        if (inlineSchemas.isEmpty()) {
            this.inlineSchema = new Schema.Parser().parse(configuration.getSchemaDefinition());
        }
    }

    @Override
    public Maybe<SchemaWrapper> getSchema(Integer schemaId) {
        return Maybe.fromOptional(Optional.ofNullable(inlineSchema)).map(schema -> new SchemaWrapper(DEFAULT_SCHEMA_ID, schema));
    }

    @Override
    public Maybe<SchemaWrapper> getSchema(String schemaId) {
        return Maybe.fromOptional(Optional.ofNullable(inlineSchema)).map(schema -> new SchemaWrapper(DEFAULT_SCHEMA_ID, schema));
    }

    @Override
    public Maybe<SchemaWrapper> getSchemaByTarget(Integer schemaId, Target target) {
        // The schemaId argument is not used; only the target selects the schema.
        return Maybe.fromOptional(Optional.ofNullable(inlineSchemas.get(target))).map(schema -> new SchemaWrapper(DEFAULT_SCHEMA_ID, schema));
    }
}
