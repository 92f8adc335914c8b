// Stand-in for the gateway's rate-limit repository service: the counter behind the rate-limit policies.
package io.gravitee.repository.ratelimit.api;

import io.gravitee.repository.ratelimit.model.RateLimit;
import io.reactivex.rxjava3.core.Single;

import java.util.function.Supplier;

public interface RateLimitService {
    /**
     * Adds {@code weight} to the counter of {@code key} and gives it back; a missing or expired counter is
     * first replaced by the supplied one.
     */
    Single<RateLimit> incrementAndGet(String key, long weight, boolean async, Supplier<RateLimit> supplier);
}
