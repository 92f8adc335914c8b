package com.mineza.policy.usageratelimit.core;

import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;
import com.mineza.policy.usageratelimit.core.configuration.Strategy;

public interface UsageRateLimitConfigurable {
    Strategy getStrategy();

    boolean isAddHeaders();

    RateLimitConfiguration getRate();

    /**
     * True only for exactly ASYNC_MODE. A null strategy yields false.
     */
    default boolean isAsync() {
        return Strategy.ASYNC_MODE == getStrategy();
    }
}
