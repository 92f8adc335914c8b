// Stand-in for the gateway's resource manager: the resources the flow file declares, by name.
package com.mineza.gateway;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.resource.api.ResourceManager;

import java.util.HashMap;
import java.util.Map;

class StandInResourceManager implements ResourceManager {

    private final Map<String, Object> resources = new HashMap<>();

    /** The flow file's {@code resources}: each {@code {name, type, configuration}}, type {@code oauth2} or {@code schema-registry}. */
    StandInResourceManager(JsonNode specs) {
        for (JsonNode spec : specs) {
            JsonNode configuration = spec.path("configuration");
            Object resource = switch (spec.path("type").asText()) {
                case "oauth2" -> new StandInOAuth2Resource(configuration);
                case "schema-registry" -> new StandInSchemaRegistryResource(configuration);
                default -> throw new IllegalArgumentException("Unknown resource type: " + spec.path("type").asText());
            };
            resources.put(spec.path("name").asText(), resource);
        }
    }

    @Override
    public <T> T getResource(String name, Class<T> type) {
        Object resource = resources.get(name);
        return type.isInstance(resource) ? type.cast(resource) : null;
    }
}
