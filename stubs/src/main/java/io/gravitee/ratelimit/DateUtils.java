// Stand-in for the gateway's rate-limit date helper.
package io.gravitee.ratelimit;

import java.util.concurrent.TimeUnit;

public final class DateUtils {

    private DateUtils() {}

    /** The end of a period of the given length that starts now, in epoch millis. */
    public static long getEndOfPeriod(long now, long periodTime, TimeUnit periodTimeUnit) {
        return now + periodTimeUnit.toMillis(periodTime);
    }
}
