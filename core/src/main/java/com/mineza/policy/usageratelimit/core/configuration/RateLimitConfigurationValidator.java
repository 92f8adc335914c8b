/*
 * Checks a rate-limit rule and throws an IllegalArgumentException whose message names the faulty
 * property. The null check comes first, then the window, the limit and the reservation are checked
 * in that order, so only the first failure found is reported. Calendar period support is decided
 * by CalendarWindowResolver, and the timezone is checked by parsing it with ZoneId.of.
 */
package com.mineza.policy.usageratelimit.core.configuration;

import com.mineza.policy.usageratelimit.core.window.CalendarWindowResolver;

import java.time.ZoneId;

/**
 * Validates the configuration of a {@link RateLimitConfiguration} rule and throws an {@link IllegalArgumentException}
 * describing the faulty property when it is invalid.
 */
public final class RateLimitConfigurationValidator {

    /**
     * Only the static entry point is used, so the class cannot be instantiated.
     */
    private RateLimitConfigurationValidator() {
    }

    /**
     * Validates the given rate-limit configuration.
     *
     * @param rate the rate-limit configuration, or {@code null}
     * @throws IllegalArgumentException if a required property is missing or has an invalid value
     */
    public static void validate(RateLimitConfiguration rate) {
        if (rate == null) {
            throw new IllegalArgumentException("Rate limit configuration is missing.");
        }
        validateWindow(rate);
        validateLimit(rate);
        validateReservation(rate);
    }

    private static void validateWindow(RateLimitConfiguration rate) {
        if (rate.getPeriodTime() <= 0) {
            throw new IllegalArgumentException("Time duration must be greater than 0, but was " + rate.getPeriodTime() + '.');
        }
        if (rate.getPeriodTimeUnit() == null) {
            throw new IllegalArgumentException("Time unit is required.");
        }
        // Period alignment and timezone are checked only for CALENDAR, so a ROLLING rule with an
        // unparsable timezone still passes.
        if (rate.getResetStrategy() != ResetStrategy.CALENDAR) {
            return;
        }
        if (!CalendarWindowResolver.supportsCalendarAlignment(rate)) {
            throw new IllegalArgumentException("Reset strategy CALENDAR supports only a period of 1 hour, 1 day, 7 days or 30 days, but was %d %s. Use ROLLING for any other period."
                    .formatted(rate.getPeriodTime(), rate.getPeriodTimeUnit().name().toLowerCase()));
        }
        validateTimezone(rate.getTimezone());
    }

    private static void validateTimezone(String timezone) {
        // A null or blank timezone is accepted here without being parsed.
        if (timezone == null || timezone.isBlank()) {
            return;
        }
        try {
            // ZoneId.of throws for unknown or malformed ids; the catch rethrows with the original
            // exception kept as the cause.
            ZoneId.of(timezone);
        } catch (Exception e) {
            throw new IllegalArgumentException("Timezone '" + timezone + "' is not a valid IANA zone id, e.g. UTC or Europe/Paris.", e);
        }
    }

    private static void validateLimit(RateLimitConfiguration rate) {
        if (rate.getLimit() < 0) {
            throw new IllegalArgumentException("Max budget must not be negative, but was " + rate.getLimit() + '.');
        }
        // A limit of 0 is valid only when a non-blank dynamic expression is set; for example,
        // limit 0 with dynamicLimit "  " fails, while limit 5 with no expression passes.
        boolean hasStatic = rate.getLimit() > 0;
        boolean hasDynamic = rate.limitExpression() != null && !rate.limitExpression().isBlank();
        if (!hasStatic && !hasDynamic) {
            throw new IllegalArgumentException("A max budget is required: set either a static limit greater than 0 or a dynamic limit.");
        }
    }

    private static void validateReservation(RateLimitConfiguration rate) {
        // Amount and ceiling are not checked when the strategy is NONE or null.
        if (!rate.isReservationEnabled()) {
            return;
        }
        if (rate.getReservationAmount() <= 0) {
            throw new IllegalArgumentException(
                    "Reservation strategy %s requires a reservation amount greater than 0, otherwise nothing is reserved and the strategy behaves like NONE."
                            .formatted(rate.getReservationStrategy()));
        }
        // 0 = no ceiling; otherwise the ceiling must accommodate the reservation amount
        if (rate.getReservationCeiling() > 0 && rate.getReservationCeiling() < rate.getReservationAmount()) {
            // With amount 100, a ceiling of 50 fails, while a ceiling of 0 or 100 passes.
            throw new IllegalArgumentException("Reservation ceiling (%s) must not be lower than the reservation amount (%s)."
                    .formatted(rate.describeAmount(rate.getReservationCeiling()), rate.describeAmount(rate.getReservationAmount())));
        }
    }
}
