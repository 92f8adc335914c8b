// Stand-in for the gateway node: the gateway's identity.
package io.gravitee.node.api;

public interface Node {
    String id();
}
