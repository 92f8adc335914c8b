// Stand-in for the LLM-bridge library's compression settings: shrinks the tool outputs a request hands back.
// "default" collapses whitespace and compacts JSON outputs, "standard" also drops their null and empty
// members, "all" also cuts each output to a bounded length.
package io.gravitee.llmbridge4j.core.compression;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;

public final class CompressionConfig {

    private static final List<String> PROFILES = List.of("default", "standard", "all");
    static final int MAX_OUTPUT_LENGTH = 2000;
    /** An output is JSON only when all of it is one JSON document. */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /** 0 for default, 1 for standard, 2 for all. */
    private final int level;

    private CompressionConfig(int level) {
        this.level = level;
    }

    public static CompressionConfig profile(String name) {
        int level = PROFILES.indexOf(name);
        if (level < 0) {
            throw new IllegalArgumentException("Unknown compression profile: " + name);
        }
        return new CompressionConfig(level);
    }

    /** One tool output, compressed at this profile. */
    public String compress(String output) {
        String compressed;
        try {
            JsonNode json = MAPPER.readTree(output);
            if (json == null || !json.isContainerNode()) {
                throw new IOException("not a JSON document");
            }
            compressed = MAPPER.writeValueAsString(level >= 1 ? withoutEmptyMembers(json) : json);
        } catch (IOException notJson) {
            compressed = output.replaceAll("\\s+", " ").trim();
        }
        if (level >= 2 && compressed.length() > MAX_OUTPUT_LENGTH) {
            int cut = compressed.length() - MAX_OUTPUT_LENGTH;
            compressed = compressed.substring(0, MAX_OUTPUT_LENGTH) + "…[" + cut + " chars cut]";
        }
        return compressed;
    }

    private static JsonNode withoutEmptyMembers(JsonNode node) {
        if (node instanceof ObjectNode object) {
            ObjectNode kept = MAPPER.createObjectNode();
            object.properties().forEach(member -> {
                JsonNode value = withoutEmptyMembers(member.getValue());
                if (!isEmpty(value)) {
                    kept.set(member.getKey(), value);
                }
            });
            return kept;
        }
        if (node instanceof ArrayNode array) {
            ArrayNode kept = MAPPER.createArrayNode();
            array.forEach(element -> kept.add(withoutEmptyMembers(element)));
            return kept;
        }
        return node;
    }

    private static boolean isEmpty(JsonNode value) {
        return value.isNull() || (value.isTextual() && value.asText().isEmpty()) || (value.isContainerNode() && value.isEmpty());
    }
}
