// Stand-in for the gateway's policy base type.
package io.gravitee.gateway.reactive.api.policy.base;

public interface BasePolicy {
    String id();
}
