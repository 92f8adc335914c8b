// Stand-in for the gateway's resource manager: the resources an API declares, looked up by name and type.
package io.gravitee.resource.api;

public interface ResourceManager {
    /** The resource of that name when it is of that type, else null. */
    <T> T getResource(String name, Class<T> type);
}
