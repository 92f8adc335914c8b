/*
 * Computes when the current rate-limit window resets, and picks the implementation from the
 * configuration: calendar alignment only for the CALENDAR reset strategy, and rolling for any
 * other value.
 */
package com.mineza.policy.usageratelimit.core.window;

import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;
import com.mineza.policy.usageratelimit.core.configuration.ResetStrategy;

public interface WindowResolver {

    long computeResetTime(long nowMillis, RateLimitConfiguration rate);

    static WindowResolver forConfiguration(RateLimitConfiguration rate) {
        if (rate.getResetStrategy() == ResetStrategy.CALENDAR) {
            return new CalendarWindowResolver();
        }
        return new RollingWindowResolver();
    }
}
