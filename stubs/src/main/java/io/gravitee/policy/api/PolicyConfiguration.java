// Stand-in for the gateway's policy configuration marker.
package io.gravitee.policy.api;

public interface PolicyConfiguration {}
