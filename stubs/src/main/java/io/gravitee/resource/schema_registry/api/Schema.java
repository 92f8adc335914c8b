// Stand-in for the gateway's registry schema: its content, the schemas it depends on and references, its subject.
package io.gravitee.resource.schema_registry.api;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Schema {

    private final String content;
    /** Reference name to the content of the schema it names, in declaration order. */
    private final Map<String, String> dependencies;
    private final List<Reference> references;
    private final String subject;

    @Getter
    @AllArgsConstructor
    public static class Reference {

        private final String name;
        private final String subject;
        private final Integer version;
    }
}
