/*
 * Learns a per-key reservation from completed requests. observe folds each non-negative usage into
 * a smoothed mean and deviation. estimate returns the mean plus headroom times the deviation, or
 * the seed for an unseen key, clamped between zero and the ceiling. Samples share one map capped
 * at maxTrackedKeys, and one key is evicted before a new key is added when the map is full.
 */
package com.mineza.policy.usageratelimit.core.reservation;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdaptiveUsageEstimator implements UsageEstimator {

    static final double DEFAULT_SMOOTHING = 0.2;
    static final double DEFAULT_HEADROOM = 2.0;
    static final int DEFAULT_MAX_TRACKED_KEYS = 10_000;
    static final int SEED_CEILING_DIVISOR = 20;

    private final long seed;
    private final long ceiling;
    private final double smoothing;
    private final double headroom;
    private final int maxTrackedKeys;
    private final Map<String, Sample> samples;

    public AdaptiveUsageEstimator(long seed, long ceiling) {
        this(seed, ceiling, DEFAULT_SMOOTHING, DEFAULT_HEADROOM, DEFAULT_MAX_TRACKED_KEYS, new ConcurrentHashMap<>());
    }

    AdaptiveUsageEstimator(long seed, long ceiling, double smoothing, double headroom, int maxTrackedKeys, Map<String, Sample> samples) {
        // A non-positive ceiling means no cap, so clamp and the seed share work against
        // Long.MAX_VALUE.
        this.ceiling = ceiling > 0 ? ceiling : Long.MAX_VALUE;
        this.seed = seedWithinCeiling(Math.max(0, seed), this.ceiling);
        this.smoothing = smoothing;
        this.headroom = headroom;
        this.maxTrackedKeys = maxTrackedKeys;
        this.samples = samples;
    }

    @Override
    public long estimate(String key) {
        Sample sample = samples.get(key);
        if (sample == null) {
            return clamp(seed);
        }
        return clamp(sample.reservation(headroom));
    }

    @Override
    public void observe(String key, long actualUsage) {
        if (actualUsage < 0) {
            return;
        }
        // Only a new key triggers eviction, so updating a tracked key never drops another.
        if (!samples.containsKey(key) && samples.size() >= maxTrackedKeys) {
            evictOne();
        }
        samples.merge(key, Sample.of(actualUsage), (existing, fresh) -> existing.update(actualUsage, smoothing));
    }

    private void evictOne() {
        // Removes whichever key the iterator yields first, not necessarily the oldest.
        Iterator<String> iterator = samples.keySet().iterator();
        if (iterator.hasNext()) {
            samples.remove(iterator.next());
        }
    }

    private static long seedWithinCeiling(long seed, long ceiling) {
        // The seed is the estimate for unseen keys; it is capped at a share of the ceiling.
        long share = ceiling / SEED_CEILING_DIVISOR;
        // With ceiling 1000 the share is 50, so a seed of 80 becomes 50; a ceiling under 20 gives
        // share 0 and keeps the seed.
        return share > 0 ? Math.min(seed, share) : seed;
    }

    private long clamp(long value) {
        if (value < 0) {
            return 0;
        }
        return Math.min(value, ceiling);
    }

    /**
     * Per-key exponentially weighted mean and mean absolute deviation of the observed usage.
     * Both are updated with the same smoothing factor.
     */
    record Sample(double mean, double deviation) {

        static Sample of(long observation) {
            return new Sample(observation, 0d);
        }

        Sample update(long observation, double smoothing) {
            double updatedMean = smoothing * observation + (1 - smoothing) * mean;
            // The error is measured against the old mean: with smoothing 0.2, mean 100, deviation
            // 0 and observation 150, the mean becomes 110 and the deviation 10.
            double error = Math.abs(observation - mean);
            double updatedDeviation = smoothing * error + (1 - smoothing) * deviation;
            return new Sample(updatedMean, updatedDeviation);
        }

        long reservation(double headroom) {
            double value = mean + headroom * deviation;
            // A huge sum saturates at Long.MAX_VALUE; otherwise it rounds up, so mean 110,
            // deviation 10 and headroom 2 reserve 130.
            if (value >= Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            return (long) Math.ceil(value);
        }
    }
}
