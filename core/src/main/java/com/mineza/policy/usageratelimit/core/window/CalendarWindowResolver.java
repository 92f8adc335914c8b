/*
 * Computes the end of the current window aligned to calendar boundaries in the configured zone.
 * The period length in minutes selects hour, day, week or month alignment, and any other length
 * falls back to the rolling resolver. supportsCalendarAlignment applies the same length test so a
 * configuration can be checked ahead of time.
 */
package com.mineza.policy.usageratelimit.core.window;

import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.concurrent.TimeUnit;

public class CalendarWindowResolver implements WindowResolver {

    private final RollingWindowResolver rollingFallback = new RollingWindowResolver();

    @Override
    public long computeResetTime(long nowMillis, RateLimitConfiguration rate) {
        long periodMinutes = rate.getPeriodTimeUnit().toMinutes(rate.getPeriodTime());
        // A null or blank timezone means UTC; an unrecognised zone id makes ZoneId.of throw.
        ZoneId zone = ZoneId.of(rate.getTimezone() != null && !rate.getTimezone().isBlank()
                ? rate.getTimezone() : "UTC");
        ZonedDateTime zdt = Instant.ofEpochMilli(nowMillis).atZone(zone);

        ZonedDateTime boundary = switch (calendarPeriod(periodMinutes)) {
            case HOUR -> zdt.truncatedTo(ChronoUnit.HOURS).plusHours(1);
            // atStartOfDay returns the first valid instant of the next day, so a day starting
            // inside a daylight-saving gap still gets a boundary.
            case DAY -> zdt.toLocalDate().plusDays(1).atStartOfDay(zone);
            // Weeks start on Monday: from Wednesday 14:30 the boundary is the following Monday at
            // 00:00, and from a Monday it is the next Monday.
            case WEEK -> zdt.toLocalDate()
                    .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                    .plusWeeks(1).atStartOfDay(zone);
            case MONTH -> zdt.toLocalDate().with(TemporalAdjusters.firstDayOfNextMonth()).atStartOfDay(zone);
            case UNSUPPORTED -> null;
        };

        if (boundary == null) {
            return rollingFallback.computeResetTime(nowMillis, rate);
        }
        return boundary.toInstant().toEpochMilli();
    }

    public static boolean supportsCalendarAlignment(RateLimitConfiguration rate) {
        if (rate.getPeriodTimeUnit() == null) {
            return false;
        }
        long periodMinutes = rate.getPeriodTimeUnit().toMinutes(rate.getPeriodTime());
        return calendarPeriod(periodMinutes) != CalendarPeriod.UNSUPPORTED;
    }

    /**
     * Only exact lengths match, so 60 minutes is HOUR but 90 minutes or 2 hours is UNSUPPORTED.
     */
    static CalendarPeriod calendarPeriod(long periodMinutes) {
        if (periodMinutes == TimeUnit.HOURS.toMinutes(1)) {
            return CalendarPeriod.HOUR;
        }
        if (periodMinutes == TimeUnit.DAYS.toMinutes(1)) {
            return CalendarPeriod.DAY;
        }
        if (periodMinutes == TimeUnit.DAYS.toMinutes(7)) {
            return CalendarPeriod.WEEK;
        }
        // A 30-day period is aligned on calendar months.
        if (periodMinutes == TimeUnit.DAYS.toMinutes(30)) {
            return CalendarPeriod.MONTH;
        }
        return CalendarPeriod.UNSUPPORTED;
    }

    enum CalendarPeriod {
        HOUR, DAY, WEEK, MONTH, UNSUPPORTED
    }
}
