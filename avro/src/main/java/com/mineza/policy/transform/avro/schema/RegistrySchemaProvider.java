package com.mineza.policy.transform.avro.schema;

import com.mineza.policy.transform.avro.configuration.AvroJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.avro.configuration.SchemaLocation;
import com.mineza.policy.transform.avro.configuration.Target;
import com.mineza.policy.transform.avro.exceptions.InvalidConfigurationException;

import io.gravitee.resource.schema_registry.api.SchemaRegistryResource;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.LongSupplier;

import org.apache.avro.Schema;

/**
 * Parses each registry schema once per numeric id and caches it. Failed or empty lookups are
 * reused until the negative TTL has elapsed, and only then is the registry queried again.
 */
public class RegistrySchemaProvider implements SchemaProvider {

    private final SchemaRegistryResource<?> registryResource;

    private final ConcurrentMap<Integer, Entry> parsedSchemaCache = new ConcurrentHashMap<>();

    private final long negativeTtlMs;

    private final LongSupplier clock;

    public RegistrySchemaProvider(AvroJsonTransformPolicyConfiguration configuration, SchemaRegistryResource schemaRegistryResource) {
        // Uses a 2 s negative TTL on a monotonic millisecond clock, so changes to the wall clock
        // cannot shorten or stretch the window.
        this(configuration, schemaRegistryResource, DEFAULT_NEGATIVE_TTL_MS, MONOTONIC_MILLIS);
    }

    /** 
     * Creates a new SchemaProvider with the given configuration,
     * given configuration must have `{@link SchemaLocation#REGISTRY}` as the schema location
     * using the given schema provider.
     * Failed or empty lookups are cached for negativeTtlMs before the registry is queried again.
     *
     * @param configuration the configuration
     * @param schemaRegistryResource the schema registry resource
     * @param negativeTtlMs the time in milliseconds to cache negative lookups
     * @param clock the clock to use to determine the current time and be able to decide
     *        when the TTL is out.
     */
    RegistrySchemaProvider(
        AvroJsonTransformPolicyConfiguration configuration,
        SchemaRegistryResource schemaRegistryResource,
        long negativeTtlMs,
        LongSupplier clock
    ) {
        if (configuration.getSchemaLocation() != SchemaLocation.REGISTRY) {
            throw new InvalidConfigurationException("Invalid schema location '" + configuration.getSchemaLocation() + "'");
        }
        this.registryResource = schemaRegistryResource;
        this.negativeTtlMs = negativeTtlMs;
        this.clock = clock;
    }

    @Override
    public Maybe<SchemaWrapper> getSchema(Integer schemaId) {
        return schemaId == null ? Maybe.empty() : getSchema(Integer.toString(schemaId));
    }

    @Override
    public Maybe<SchemaWrapper> getSchema(String schemaId) {
        // A non-numeric id makes parseInt throw inside fromCallable, so it surfaces as an error in
        // the Maybe instead of being thrown to the caller.
        return Maybe.fromCallable(() -> Integer.parseInt(schemaId))
            .flatMap(safeSchemaId ->
                lookup(safeSchemaId, schemaId).maybe.map(schema -> new SchemaWrapper(safeSchemaId, schema))
            );
    }

    private Entry lookup(int id, String schemaId) {
        Entry current = parsedSchemaCache.get(id);
        // Fast path without locking. A successful entry is served here, and so is a failure still
        // inside its window. An in-flight entry has no failedAt yet, so concurrent callers share
        // its cached Maybe.
        if (current != null && (!current.hasFailed() || !current.negativeWindowClosed(clock.getAsLong(), negativeTtlMs))) {
            return current;
        }
        // Purging runs only on this miss or expiry path, once the cache reaches 1024 entries.
        if (parsedSchemaCache.size() >= PURGE_THRESHOLD) {
            // remove entries with negative windows closed.
            // This is useful to avoid the cache to grow too much forever.
            purgeClosedNegativeEntries();
        }
        // compute re-checks under the map's per-key lock, so concurrent misses for one id build a
        // single entry, and an expired failure is replaced exactly once.
        return parsedSchemaCache.compute(
            id,
            (k, existing) ->
                (
                    existing != null && !existing.negativeWindowClosed(clock.getAsLong(), negativeTtlMs)
                )
                    ? existing
                    : buildCachedEntry(schemaId)
        );
    }

    private void purgeClosedNegativeEntries() {
        long now = clock.getAsLong();
        // Successful entries never have a failedAt, so they are never purged.
        parsedSchemaCache.values().removeIf(entry -> entry.negativeWindowClosed(now, negativeTtlMs));
    }

    @Override
    public Maybe<SchemaWrapper> getSchemaByTarget(Integer schemaId, Target target) {
        // The target is ignored; a registry id identifies a key schema and a value schema alike.
        return schemaId == null ? Maybe.empty() : getSchema(Integer.toString(schemaId));
    }

    int cachedEntries() {
        return parsedSchemaCache.size();
    }

    private Entry buildCachedEntry(String schemaId) {
        Entry entry = new Entry();
        // cache() shares one registry call and parse among all subscribers. The fetch starts at
        // the first subscription, not here.
        entry.maybe =
            fetchAndParse(schemaId)
                .doOnError(e -> entry.failedAt = clock.getAsLong())
                // An empty completion is recorded as a failure so the negative-TTL handling applies to it too.
                .doOnComplete(() -> entry.failedAt = clock.getAsLong())
                .cache();
        return entry;
    }

    private Maybe<Schema> fetchAndParse(String schemaId) {
        return registryResource
            .getSchemaById(schemaId)
            .map(s -> {
                Schema.Parser parser = new Schema.Parser();
                // Names defined by the dependencies stay registered in this parser, so the main
                // schema can refer to them.
                Map<String, String> deps = s.getDependencies();
                if (deps != null) {
                    // Dependencies are parsed in their declaration order before the main schema.
                    deps.values().forEach(parser::parse);
                }
                return parser.parse(s.getContent());
            });
    }

    /**
     * Cache entry holding the cached lookup. A failed or empty lookup records its
     * time in failedAt; the entry is reused until the negative TTL window has closed.
     */
    private static final class Entry {

        //sentinel for "not yet failed"
        private static final long NEVER_FAILED = Long.MIN_VALUE;

        private Maybe<Schema> maybe;

        private volatile long failedAt = NEVER_FAILED;

        boolean hasFailed() {
            return failedAt != NEVER_FAILED;
        }

        boolean negativeWindowClosed(long now, long ttlMs) {
            long at = failedAt;
            // Example: a failure at 10_000 ms with a 2_000 ms TTL counts as closed from 12_000 ms
            // onward.
            return at != NEVER_FAILED && (now - at) >= ttlMs;
        }
    }

    static final long DEFAULT_NEGATIVE_TTL_MS = 2_000L;

    static final int PURGE_THRESHOLD = 1024;

    private static final LongSupplier MONOTONIC_MILLIS = () -> System.nanoTime() / 1_000_000L;
}
