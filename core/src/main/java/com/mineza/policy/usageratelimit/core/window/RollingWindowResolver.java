/*
 * Computes the window end by passing the current time and the configured period to
 * DateUtils.getEndOfPeriod; the calendar resolver also falls back to it.
 */
package com.mineza.policy.usageratelimit.core.window;

import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;

import io.gravitee.ratelimit.DateUtils;

public class RollingWindowResolver implements WindowResolver {

    @Override
    public long computeResetTime(long nowMillis, RateLimitConfiguration rate) {
        return DateUtils.getEndOfPeriod(
                nowMillis,
                rate.getPeriodTime(),
                rate.getPeriodTimeUnit()
        );
    }
}
