// Stand-in for the gateway node's proxy helper: Vert.x proxy options from the node's system-proxy settings.
package io.gravitee.node.vertx.proxy;

import io.gravitee.node.api.configuration.Configuration;
import io.vertx.core.net.ProxyOptions;
import io.vertx.core.net.ProxyType;

public final class VertxProxyOptionsUtils {

    private VertxProxyOptionsUtils() {}

    /** @throws IllegalStateException when the system proxy's host or port is missing or the port not a number */
    public static ProxyOptions buildProxyOptions(Configuration configuration) {
        String host = configuration == null ? null : configuration.getProperty("system.proxy.host");
        String port = configuration == null ? null : configuration.getProperty("system.proxy.port");
        if (host == null || host.isBlank() || port == null || !port.matches("\\d+")) {
            throw new IllegalStateException("The system proxy needs system.proxy.host and system.proxy.port");
        }
        String type = configuration.getProperty("system.proxy.type");
        return new ProxyOptions()
            .setHost(host)
            .setPort(Integer.parseInt(port))
            .setType(type == null ? ProxyType.HTTP : ProxyType.valueOf(type))
            .setUsername(configuration.getProperty("system.proxy.username"))
            .setPassword(configuration.getProperty("system.proxy.password"));
    }
}
