package com.mineza.policy.ai_routing.selector;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rotates the declared order: successive requests elect successive candidates, each request's
 * failover chain following the rotation. The cursor lives on the per-band instance returned by
 * {@link #forBand()}, so one band's traffic never moves another band's sequence.
 */
public class RoundRobinSelector implements ModelSelector {

    public static final String NAME = "ROUND_ROBIN";

    /**
     * Unused on the prototype held by the registry. Only per-band copies advance.
     */
    private final AtomicInteger cursor = new AtomicInteger();

    @Override
    public String name() {
        return NAME;
    }

    /** Each band owns its cursor. */
    @Override
    public ModelSelector forBand() {
        return new RoundRobinSelector();
    }

    @Override
    public Ordering select(Candidates candidates) {
        // The cursor wraps to negative after Integer.MAX_VALUE, and rotation's floorMod keeps the
        // offset valid. Example: cursor 4 over 3 candidates elects the second one.
        return candidates.rotation(cursor.getAndIncrement());
    }
}
