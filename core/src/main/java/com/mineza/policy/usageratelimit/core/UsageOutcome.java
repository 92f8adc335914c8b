package com.mineza.policy.usageratelimit.core;

/**
 * Represents the resolved usage of a request after policy execution.
 *
 * <p>Three states are intentionally distinct: a real {@link Measured} amount, a
 * {@link BillableZero} no-op (for example: served from cache, must not be charged)
 * and an {@link Unmeasured} case (response observed but usage was not extractable —
 * the missing-usage policy decides the outcome).
 */
public sealed interface UsageOutcome permits UsageOutcome.Measured, UsageOutcome.BillableZero, UsageOutcome.Unmeasured {

    /**
     * Real usage measured by the extractor (tokens or micro-dollars).
     */
    record Measured(long amount) implements UsageOutcome {
        /**
         * Negative amounts become 0, so a measured outcome never credits the counter back. For
         * example, -5 is stored as 0.
         */
        public Measured {
            if (amount < 0) {
                amount = 0;
            }
        }
    }

    /**
     * Zero-cost response (typically a cache hit). Must not debit the counter.
     */
    record BillableZero(String reason) implements UsageOutcome {}

    /**
     * Usage could not be extracted. The missing-usage policy decides whether
     * to fall open, fall back or fail closed.
     */
    record Unmeasured(String reason) implements UsageOutcome {}

    /**
     * Reasons are not checked by these factories or the records and may be null.
     */
    static UsageOutcome measured(long amount) {
        return new Measured(amount);
    }

    static UsageOutcome billableZero(String reason) {
        return new BillableZero(reason);
    }

    static UsageOutcome unmeasured(String reason) {
        return new Unmeasured(reason);
    }
}
