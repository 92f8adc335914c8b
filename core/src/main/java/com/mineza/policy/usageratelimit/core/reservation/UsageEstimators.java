/*
 * Builds the estimator for a configuration. A missing configuration, disabled reservations or the
 * NONE strategy give the shared NO_RESERVATION. ADAPTIVE seeds with the reservation amount under
 * the reservation ceiling, and FIXED reserves that amount every time.
 */
package com.mineza.policy.usageratelimit.core.reservation;

import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;

public final class UsageEstimators {

    private UsageEstimators() {
    }

    public static UsageEstimator forConfiguration(RateLimitConfiguration configuration) {
        if (configuration == null || !configuration.isReservationEnabled()) {
            return UsageEstimator.NO_RESERVATION;
        }
        return switch (configuration.getReservationStrategy()) {
            case ADAPTIVE -> new AdaptiveUsageEstimator(configuration.getReservationAmount(), configuration.getReservationCeiling());
            case FIXED -> new FixedUsageEstimator(configuration.getReservationAmount());
            case NONE -> UsageEstimator.NO_RESERVATION;
        };
    }
}
