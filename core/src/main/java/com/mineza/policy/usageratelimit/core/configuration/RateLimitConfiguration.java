package com.mineza.policy.usageratelimit.core.configuration;

import io.gravitee.ratelimit.KeyConfiguration;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Unit-agnostic rate-limit rule: a maximum budget of "units" over a time window {@code periodTime} {@code periodTimeUnit}.
 *
 * <p>Carries the limit, window, key, window-semantics and reservation fields.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class RateLimitConfiguration implements KeyConfiguration {

    /**
     * The static maximum budget for the window. Must not be negative; {@code 0} requires a {@link #getDynamicLimit()} expression.
     */
    private long limit;

    /**
     * Optional expression language expression evaluating to the maximum budget for the window.
     */
    private String dynamicLimit;

    /**
     * Must be greater than 0 and paired with a non-null unit. Under CALENDAR, only 1 hour, 1 day,
     * 7 days or 30 days pass validation.
     */
    private long periodTime;
    private TimeUnit periodTimeUnit;

    /**
     * Key used to identify the rate-limit usage tracking.
     */
    private String key;

    private boolean useKeyOnly;

    /**
     * Default: {@link ResetStrategy#ROLLING}
     */
    @Builder.Default
    private ResetStrategy resetStrategy = ResetStrategy.ROLLING;

    /**
     * IANA zone id (e.g. {@code UTC}, {@code Europe/Paris}) used to anchor the calendar window.
     *
     * <p>Default: {@code UTC}
     */
    @Builder.Default
    private String timezone = "UTC";

    /**
     * Format the amount for display/logging. Base: numeric.
     */
    public String describeAmount(long amount) {
        return Long.toString(amount);
    }

    /**
     * The dynamic-limit expression, or {@code null} when none is set.
     */
    public String limitExpression() {
        return dynamicLimit;
    }

    /**
     * Convert an evaluated limit value into the rate-limit budget by rounding to the nearest whole number.
     */
    public long fromEvaluatedLimit(double evaluated) {
        // Math.round rounds half up: 2.5 becomes 3, 2.4 becomes 2, -2.5 becomes -2, and NaN
        // becomes 0.
        return Math.round(evaluated);
    }

    /**
     * Default: {@link ReservationStrategy#NONE}
     */
    @Builder.Default
    private ReservationStrategy reservationStrategy = ReservationStrategy.NONE;

    /**
     * Must be strictly positive when {@link #getReservationStrategy()} is not {@code NONE}.
     */
    private long reservationAmount;

    /**
     * 0 means no ceiling. Any other value must be at least reservationAmount when a reservation is
     * enabled.
     */
    private long reservationCeiling;

    /**
     * Whether a reservation strategy other than {@code NONE} is configured.
     */
    public boolean isReservationEnabled() {
        // A null strategy counts as disabled, so the reservation checks are skipped.
        return reservationStrategy != null && reservationStrategy != ReservationStrategy.NONE;
    }
}
