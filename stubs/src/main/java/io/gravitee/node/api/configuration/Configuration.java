// Stand-in for the gateway node's configuration: its settings by key.
package io.gravitee.node.api.configuration;

public interface Configuration {
    /** The setting, or null. */
    String getProperty(String key);
}
