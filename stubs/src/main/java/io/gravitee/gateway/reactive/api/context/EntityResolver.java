// Stand-in for the gateway's entity resolver: maps a name of some kind to the entity it designates.
package io.gravitee.gateway.reactive.api.context;

public interface EntityResolver {
    String resolve(String kind, String value);
}
