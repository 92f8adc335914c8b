// Stand-in for the gateway's rate-limit repository: counters held in memory per key, reset with their window.
package com.mineza.gateway;

import io.gravitee.repository.ratelimit.api.RateLimitService;
import io.gravitee.repository.ratelimit.model.RateLimit;
import io.reactivex.rxjava3.core.Single;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

class InMemoryRateLimitService implements RateLimitService {

    private final Map<String, RateLimit> counters = new ConcurrentHashMap<>();
    private final boolean down;

    /** A service that is {@code down} fails every call, as an unreachable repository does. */
    InMemoryRateLimitService(boolean down) {
        this.down = down;
    }

    @Override
    public Single<RateLimit> incrementAndGet(String key, long weight, boolean async, Supplier<RateLimit> supplier) {
        if (down) {
            return Single.error(new IllegalStateException("rate-limit repository unavailable"));
        }
        return Single.fromCallable(() -> {
            long now = System.currentTimeMillis();
            RateLimit counter = counters.compute(key, (k, current) -> {
                RateLimit live = current == null || current.getResetTime() <= now ? supplier.get() : current;
                live.setCounter(live.getCounter() + weight);
                return live;
            });
            return copy(counter);
        });
    }

    private static RateLimit copy(RateLimit counter) {
        RateLimit copy = new RateLimit(counter.getKey());
        copy.setCounter(counter.getCounter());
        copy.setLimit(counter.getLimit());
        copy.setResetTime(counter.getResetTime());
        copy.setSubscription(counter.getSubscription());
        return copy;
    }
}
