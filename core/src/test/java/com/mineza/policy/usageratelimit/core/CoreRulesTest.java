/*
 * Checks the core rate-limit rules directly, without a gateway. It covers the configuration
 * validator's messages, the reset times of calendar and rolling windows, the adaptive usage
 * estimator, micro-dollar rounding and formatting, and one-time settlement of a reservation.
 */
package com.mineza.policy.usageratelimit.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;
import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfigurationValidator;
import com.mineza.policy.usageratelimit.core.configuration.ReservationStrategy;
import com.mineza.policy.usageratelimit.core.configuration.ResetStrategy;
import com.mineza.policy.usageratelimit.core.reservation.AdaptiveUsageEstimator;
import com.mineza.policy.usageratelimit.core.reservation.Reservation;
import com.mineza.policy.usageratelimit.core.window.CalendarWindowResolver;
import com.mineza.policy.usageratelimit.core.window.WindowResolver;

import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The rules the rate-limit jobs rest on. */
class CoreRulesTest {

    /**
     * A valid hourly budget of 1000, so each refusal below comes from the one property its case
     * changes.
     */
    private static RateLimitConfiguration.RateLimitConfigurationBuilder hourly() {
        return RateLimitConfiguration.builder().limit(1000).periodTime(1).periodTimeUnit(TimeUnit.HOURS);
    }

    /**
     * Returns the refusal message so that cases can assert its exact text.
     */
    private static String refusal(RateLimitConfiguration rate) {
        return assertThrows(IllegalArgumentException.class, () -> RateLimitConfigurationValidator.validate(rate)).getMessage();
    }

    @Test
    void validatorRefusesEachFaultyProperty() {
        assertEquals("Time duration must be greater than 0, but was 0.", refusal(hourly().periodTime(0).build()));
        assertEquals("Time unit is required.", refusal(hourly().periodTimeUnit(null).build()));
        // A negative static limit is refused even when a dynamic limit is set.
        assertEquals("Max budget must not be negative, but was -1.", refusal(hourly().limit(-1).dynamicLimit("{#x}").build()));
        // A zero static limit with a blank dynamic expression leaves no budget at all.
        assertEquals(
            "A max budget is required: set either a static limit greater than 0 or a dynamic limit.",
            refusal(hourly().limit(0).dynamicLimit(" ").build())
        );
        // With the CALENDAR reset strategy an unknown zone id is refused.
        assertTrue(refusal(hourly().resetStrategy(ResetStrategy.CALENDAR).timezone("Mars/Olympus").build()).startsWith("Timezone 'Mars/Olympus'"));
        assertTrue(refusal(hourly().reservationStrategy(ReservationStrategy.FIXED).build()).startsWith("Reservation strategy FIXED requires"));
        // The ADAPTIVE strategy needs a ceiling at least as high as the reservation amount.
        assertEquals(
            "Reservation ceiling (10) must not be lower than the reservation amount (20).",
            refusal(hourly().reservationStrategy(ReservationStrategy.ADAPTIVE).reservationAmount(20).reservationCeiling(10).build())
        );
        // a dynamic limit alone is a budget
        assertDoesNotThrow(() -> RateLimitConfigurationValidator.validate(hourly().limit(0).dynamicLimit("{#x}").build()));
    }

    @Test
    void calendarWindowsEndOnCalendarBoundariesAndOtherPeriodsRoll() {
        // Wednesday 2026-03-11 10:20 in Paris
        long now = ZonedDateTime.parse("2026-03-11T10:20:00+01:00[Europe/Paris]").toInstant().toEpochMilli();
        RateLimitConfiguration.RateLimitConfigurationBuilder paris = hourly().resetStrategy(ResetStrategy.CALENDAR).timezone("Europe/Paris");

        // From a Wednesday morning, 60 minutes ends at the next full hour, 1 day at the next
        // midnight, 7 days at midnight on the following Monday and 30 days at the start of the
        // next month. The next month's offset is an hour later for summer time, and comparing
        // epoch millis absorbs that shift.
        assertEquals(at("2026-03-11T11:00:00+01:00[Europe/Paris]"), reset(now, paris.periodTime(60).periodTimeUnit(TimeUnit.MINUTES).build()));
        assertEquals(at("2026-03-12T00:00:00+01:00[Europe/Paris]"), reset(now, paris.periodTime(1).periodTimeUnit(TimeUnit.DAYS).build()));
        assertEquals(at("2026-03-16T00:00:00+01:00[Europe/Paris]"), reset(now, paris.periodTime(7).periodTimeUnit(TimeUnit.DAYS).build()));
        assertEquals(at("2026-04-01T00:00:00+02:00[Europe/Paris]"), reset(now, paris.periodTime(30).periodTimeUnit(TimeUnit.DAYS).build()));
        // Two days has no calendar boundary, so the window rolls from now, just as a period
        // without calendar reset does.
        assertFalse(CalendarWindowResolver.supportsCalendarAlignment(paris.periodTime(2).periodTimeUnit(TimeUnit.DAYS).build()));
        assertEquals(now + TimeUnit.DAYS.toMillis(2), reset(now, paris.periodTime(2).periodTimeUnit(TimeUnit.DAYS).build()));
        assertEquals(now + TimeUnit.HOURS.toMillis(1), reset(now, hourly().build()));
    }

    private static long at(String zoned) {
        return ZonedDateTime.parse(zoned).toInstant().toEpochMilli();
    }

    private static long reset(long now, RateLimitConfiguration rate) {
        return WindowResolver.forConfiguration(rate).computeResetTime(now, rate);
    }

    @Test
    void adaptiveEstimatorSeedsLearnsAndStaysUnderTheCeiling() {
        // the seed of an unseen key is capped at a twentieth of the ceiling
        assertEquals(50, new AdaptiveUsageEstimator(80, 1000).estimate("k"));

        // A ceiling of 0 puts no cap on the estimate, as the 160 below shows.
        AdaptiveUsageEstimator estimator = new AdaptiveUsageEstimator(10, 0);
        estimator.observe("k", 100);
        // A first observation becomes the estimate as it is.
        assertEquals(100, estimator.estimate("k"));
        estimator.observe("k", 200);
        // mean 120, deviation 20, with headroom 2
        assertEquals(160, estimator.estimate("k"));
        // A negative observation is ignored and leaves the estimate at 160.
        estimator.observe("k", -5);
        assertEquals(160, estimator.estimate("k"));

        AdaptiveUsageEstimator capped = new AdaptiveUsageEstimator(10, 300);
        // A single large observation is still clamped to the ceiling of 300.
        capped.observe("k", 5000);
        assertEquals(300, capped.estimate("k"));
    }

    @Test
    void microDollarsRoundHalfUpAndNeverChargeNegative() {
        // 0.0000015 USD is 1.5 micro-dollars, which rounds half up to 2. The sum of two doubles
        // still lands on 4600 despite binary rounding.
        assertEquals(2, MicroDollars.fromUsd(0.0000015));
        assertEquals(4600, MicroDollars.fromUsd(0.0012 + 0.0034));
        // Negative and NaN amounts charge nothing, and an amount beyond the long range saturates
        // at Long.MAX_VALUE.
        assertEquals(0, MicroDollars.fromUsd(-1.0));
        assertEquals(0, MicroDollars.fromUsd(Double.NaN));
        assertEquals(Long.MAX_VALUE, MicroDollars.fromUsd(1e30));
        // Formatting scales by one million and drops trailing zeros, so 1_500_000 shows as $1.5
        // and 2_500 as $0.0025.
        assertEquals("$1.5", MicroDollars.format(1_500_000));
        assertEquals("$0.0025", MicroDollars.format(2_500));
    }

    @Test
    void reservationSettlesOnceAndKnowsWhenItsWindowRolledOver() {
        // Only the first settlement claim succeeds, so a reservation cannot be settled twice.
        Reservation reservation = new Reservation("k", 500, 1_000, 10_000);
        assertTrue(reservation.claimSettlement());
        assertFalse(reservation.claimSettlement());
        // Rollover is true from 1_000, the third constructor argument, onward: 999 is before it
        // and 1_000 counts. With 0 there it stays false even at Long.MAX_VALUE.
        assertFalse(reservation.windowRolledOver(999));
        assertTrue(reservation.windowRolledOver(1_000));
        assertFalse(new Reservation("k", 0, 0, 10_000).windowRolledOver(Long.MAX_VALUE));
    }
}
