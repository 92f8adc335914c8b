// Stand-in for the gateway node's logger factory: hands out plain slf4j loggers.
package io.gravitee.node.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NodeLoggerFactory {

    private NodeLoggerFactory() {}

    public static Logger getLogger(Class<?> type) {
        return LoggerFactory.getLogger(type);
    }
}
