/*
 * Reserves the same amount for every key, raising a negative amount to zero, and learns nothing
 * from observed usage.
 */
package com.mineza.policy.usageratelimit.core.reservation;

public final class FixedUsageEstimator implements UsageEstimator {

    private final long amount;

    public FixedUsageEstimator(long amount) {
        this.amount = Math.max(0, amount);
    }

    @Override
    public long estimate(String key) {
        return amount;
    }

    @Override
    public void observe(String key, long actualUsage) {
        // nothing to learn: the reservation is a constant.
    }
}
