package com.mineza.policy.transform.avro.diagnostics;

import java.util.function.LongSupplier;

/**
 * Bounds flooding of the full serialization-failure diagnostic under a high-volume, repeated
 * failure.
 *
 * <p>Policy: the <em>first {@value #DEFAULT_VERBOSE_BUDGET}</em> failures are always logged
 * verbosely. Once that budget is spent, a NEW fully-verbose entry is emitted at most once per
 * {@value #DEFAULT_QUIET_PERIOD_MS} ms; all other failures in that window are counted instead,
 * and the accumulated count is reported on the next verbose entry.
 *
 * <p>Failures are not distinguished by schema: all failures within the window share one
 * verbose sample.
 *
 * <p>Thread-safe: a single {@code synchronized} critical section covers all mutable state.
 */
public final class FailureLogThrottle {

    /** Failures always logged verbosely before throttling kicks in. */
    public static final int DEFAULT_VERBOSE_BUDGET = 10;

    /** Minimum spacing between two NEW verbose entries once over budget, in milliseconds. */
    public static final long DEFAULT_QUIET_PERIOD_MS = 60_000L;

    private final long verboseBudget;
    private final long quietPeriodMs;
    private final LongSupplier clock;

    /**
     * These three fields are guarded by this object's monitor and change only inside record().
     */
    private long total;
    private long suppressed;
    /**
     * Null until the first call. With a budget of 0, the first failure is therefore logged
     * verbosely.
     */
    private Long lastLoggedAt;

    public FailureLogThrottle() {
        this(DEFAULT_VERBOSE_BUDGET, DEFAULT_QUIET_PERIOD_MS, System::currentTimeMillis);
    }

    /** Injects a controllable clock. */
    FailureLogThrottle(final long verboseBudget, final long quietPeriodMs, final LongSupplier clock) {
        this.verboseBudget = verboseBudget;
        this.quietPeriodMs = quietPeriodMs;
        this.clock = clock;
    }

    /**
     * Records one failure and decides how it must be logged. Call once per serialization failure.
     *
     * @return a {@link Decision} carrying whether to log verbosely and the ordinal/suppressed
     *     counts for the line
     */
    public synchronized Decision record() {
        total++;
        final long now = clock.getAsLong();
        // With the defaults, calls 1 to 10 are verbose. Call 11 within 60 s of call 10 is
        // suppressed, because call 10 set lastLoggedAt.
        if (total <= verboseBudget) {
            // Inside the always-verbose budget: log in full and reset the quiet window.
            lastLoggedAt = now;
            return new Decision(true, total, 0L);
        }
        // This compares elapsed time. If the clock goes backwards, elapsed time is negative and
        // failures stay suppressed.
        if (lastLoggedAt == null || now - lastLoggedAt >= quietPeriodMs) {
            // Over budget and the quiet window has elapsed: emit a NEW verbose entry, reporting
            // how many failures were coalesced since the previous verbose entry.
            lastLoggedAt = now;
            final long coalesced = suppressed;
            suppressed = 0L;
            return new Decision(true, total, coalesced);
        }
        // Over budget and still within the quiet window: coalesce, emit nothing.
        suppressed++;
        // Non-verbose decisions always report 0. The running count appears only on the next
        // verbose decision.
        return new Decision(false, total, 0L);
    }

    /**
     * Logging decision for one failure.
     *
     * @param verbose whether to emit the full diagnostic this time (otherwise coalesce)
     * @param total the ordinal count of failures recorded since startup
     * @param suppressed failures coalesced since the previous verbose entry
     *     (0 outside a coalescing window)
     */
    public record Decision(boolean verbose, long total, long suppressed) {}
}
