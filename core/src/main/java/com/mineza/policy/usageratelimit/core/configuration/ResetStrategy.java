package com.mineza.policy.usageratelimit.core.configuration;

/**
 * The validator rejects CALENDAR with unsupported periods or an invalid timezone.
 */
public enum ResetStrategy {
    /**
     * Rolling window; no timezone or period-size restrictions.
     */
    ROLLING,

    /**
     * Calendar-aligned window, anchored in {@link RateLimitConfiguration#getTimezone()}. Only 1-hour, 1-day, 7-day and
     * 30-day periods are supported, and the timezone must be a valid IANA zone id.
     */
    CALENDAR
}
