package com.mineza.policy.usageratelimit.core.reservation;

/**
 * Estimates how much of the limit a single request is likely to consume, so that an
 * over-admission reservation can be taken before the request is sent.
 */
public interface UsageEstimator {

    /**
     * Estimator returning a zero amount for every key: no reservation is ever taken.
     */
    UsageEstimator NO_RESERVATION = new UsageEstimator() {

        // Always zero, and observe ignores its input, so this single stateless instance can be
        // shared by every caller.
        @Override
        public long estimate(String key) {
            return 0;
        }

        @Override
        public void observe(String key, long actualUsage) {
            // a disabled estimator does not learn.
        }
    };

    /**
     * @param key the bucketing key of the request
     * @return the amount to reserve for this request, in the policy limit unit
     */
    long estimate(String key);

    /**
     * Reports the actual usage once a request has completed, so that the estimator
     * can learn from it.
     * @param key the bucketing key of the request
     * @param actualUsage how much of the limit the completed request actually consumed
     */
    void observe(String key, long actualUsage);
}
