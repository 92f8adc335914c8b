// Stand-in for the gateway's schema registry resource: serves the schemas the flow file declares for it, by id
// ({@code schemas}: id to {content, subject, dependencies, references}), none for an unknown id, and fails with
// the schema-load exception when it is declared {@code unreachable}.
package com.mineza.gateway;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.resource.schema_registry.api.Schema;
import io.gravitee.resource.schema_registry.api.SchemaLoadException;
import io.gravitee.resource.schema_registry.api.SchemaRegistryResource;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StandInSchemaRegistryResource implements SchemaRegistryResource<JsonNode> {

    private final JsonNode configuration;

    StandInSchemaRegistryResource(JsonNode configuration) {
        this.configuration = configuration;
    }

    @Override
    public Maybe<Schema> getSchemaById(String id) {
        return Maybe.defer(() -> {
            if (configuration.path("unreachable").asBoolean()) {
                return Maybe.error(new SchemaLoadException("Schema registry unreachable"));
            }
            JsonNode schema = configuration.path("schemas").path(id);
            if (schema.isMissingNode()) {
                return Maybe.empty();
            }
            Map<String, String> dependencies = new LinkedHashMap<>();
            schema.path("dependencies").properties().forEach(dependency -> dependencies.put(dependency.getKey(), dependency.getValue().asText()));
            List<Schema.Reference> references = new ArrayList<>();
            schema.path("references").forEach(reference -> references.add(new Schema.Reference(
                reference.path("name").asText(),
                reference.path("subject").asText(),
                reference.path("version").asInt()
            )));
            return Maybe.just(new Schema(schema.path("content").asText(), dependencies, references, schema.path("subject").asText(null)));
        });
    }
}
