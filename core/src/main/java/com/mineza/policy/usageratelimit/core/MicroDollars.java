package com.mineza.policy.usageratelimit.core;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Helpers for the micro-dollar integer accounting used when budgeting cost-based rate limits.
 */
public final class MicroDollars {

    public static final long MICROS_PER_DOLLAR = 1_000_000L;

    private static final BigDecimal MAX_MICROS = BigDecimal.valueOf(Long.MAX_VALUE);

    private MicroDollars() {}

    public static long fromUsd(double usd) {
        // NaN, infinite, zero and negative amounts all yield 0, so a bad cost never produces a
        // negative charge.
        if (Double.isNaN(usd) || Double.isInfinite(usd) || usd <= 0D) {
            return 0L;
        }
        // BigDecimal.valueOf works from the double's decimal string, so 0.0000015 USD becomes 1.5
        // and rounds HALF_UP to 2 micros.
        BigDecimal micros = BigDecimal
            .valueOf(usd)
            .multiply(BigDecimal.valueOf(MICROS_PER_DOLLAR))
            .setScale(0, RoundingMode.HALF_UP);
        // Saturates at Long.MAX_VALUE instead of wrapping to a negative value.
        if (micros.compareTo(MAX_MICROS) >= 0) {
            return Long.MAX_VALUE;
        }
        return micros.longValue();
    }

    public static long fromUsd(Number usd) {
        if (usd == null) {
            return 0L;
        }
        return fromUsd(usd.doubleValue());
    }

    /**
     * Keeps six decimals and drops trailing zeros, so 1_500_000 gives "$1.5" and 2_500 gives
     * "$0.0025".
     */
    public static String format(long microDollars) {
        BigDecimal usd = BigDecimal
            .valueOf(microDollars)
            .divide(BigDecimal.valueOf(MICROS_PER_DOLLAR), 6, RoundingMode.HALF_UP)
            .stripTrailingZeros();
        return "$" + usd.toPlainString();
    }
}
