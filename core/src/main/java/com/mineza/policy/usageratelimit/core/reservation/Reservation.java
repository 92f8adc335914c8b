package com.mineza.policy.usageratelimit.core.reservation;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An over-admission reservation held for one request.
 * <p>
 * A reservation is settled at most once, with the actual usage once known.
 */
public final class Reservation {

    private final String key;
    private final long amount;
    /**
     * In epoch millis. A value of zero or less means the reset time is unknown, and
     * windowRolledOver then always returns false.
     */
    private final long windowResetTime;
    private final long limit;
    private final AtomicBoolean settled = new AtomicBoolean(false);

    public Reservation(String key, long amount, long windowResetTime, long limit) {
        this.key = key;
        this.amount = amount;
        this.windowResetTime = windowResetTime;
        this.limit = limit;
    }

    public String key() {
        return key;
    }

    public long amount() {
        return amount;
    }

    public long limit() {
        return limit;
    }

    /**
     * Guards settlement to happen at most once per reservation: only the first caller claims
     * the settlement.
     * @return true for the single caller allowed to perform the settlement
     */
    public boolean claimSettlement() {
        // The compare-and-set is atomic across threads. Every call after the first returns false,
        // so a settlement cannot run twice.
        return settled.compareAndSet(false, true);
    }

    /**
     * @param now current time in epoch millis
     * @return true when a reset time is known and the reserved window has ended
     */
    public boolean windowRolledOver(long now) {
        return windowResetTime > 0 && now >= windowResetTime;
    }
}
