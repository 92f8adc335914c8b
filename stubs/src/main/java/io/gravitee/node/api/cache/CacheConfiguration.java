// Stand-in for the gateway node's cache settings: how long entries live, in all and without access.
package io.gravitee.node.api.cache;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CacheConfiguration {

    /** 0 for no limit. */
    private final long timeToLiveInMs;

    /** 0 for no limit. */
    private final long timeToIdleInMs;
}
