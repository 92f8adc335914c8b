// Stand-in for the gateway node's in-memory cache: entries expire after their time to live or time to idle.
package io.gravitee.node.plugin.cache.common;

import io.gravitee.node.api.cache.CacheConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class InMemoryCache<K, V> {

    private record Entry<V>(V value, long createdAt, long accessedAt) {}

    private final CacheConfiguration configuration;
    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    /** The name only tells caches apart in the gateway's own reports. */
    public InMemoryCache(String name, CacheConfiguration configuration) {
        this.configuration = configuration;
    }

    /** The live value of the key, computed and kept when there is none. */
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        long now = System.currentTimeMillis();
        return entries
            .compute(key, (k, entry) -> entry == null || expired(entry, now)
                ? new Entry<>(mappingFunction.apply(k), now, now)
                : new Entry<>(entry.value(), entry.createdAt(), now))
            .value();
    }

    private boolean expired(Entry<V> entry, long now) {
        long ttl = configuration.getTimeToLiveInMs();
        long tti = configuration.getTimeToIdleInMs();
        return (ttl > 0 && now - entry.createdAt() >= ttl) || (tti > 0 && now - entry.accessedAt() >= tti);
    }
}
