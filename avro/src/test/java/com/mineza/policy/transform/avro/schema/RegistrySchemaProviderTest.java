/*
 * Drives RegistrySchemaProvider with a registry that counts its calls and returns empty, and with
 * a manual millisecond clock. It checks that a negative result is reused until exactly the TTL has
 * passed.
 */
package com.mineza.policy.transform.avro.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.policy.transform.avro.configuration.AvroJsonTransformPolicyConfiguration;
import com.mineza.policy.transform.avro.configuration.SchemaLocation;

import io.gravitee.resource.schema_registry.api.SchemaRegistryResource;
import io.reactivex.rxjava3.core.Maybe;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/** The registry lookups: an unknown id is asked again only once its negative window has closed. */
class RegistrySchemaProviderTest {

    @Test
    void unknownIdsAreNotAskedAgainWithinTheNegativeWindow() {
        AvroJsonTransformPolicyConfiguration configuration = new AvroJsonTransformPolicyConfiguration();
        configuration.setSchemaLocation(SchemaLocation.REGISTRY);
        AtomicInteger lookups = new AtomicInteger();
        AtomicLong now = new AtomicLong(10_000);
        // In RxJava 3, fromCallable returning null completes empty, which the provider records as
        // a failure at the clock's current time.
        SchemaRegistryResource<Object> registry = id -> Maybe.fromCallable(() -> {
            lookups.incrementAndGet();
            return null;
        });
        RegistrySchemaProvider provider = new RegistrySchemaProvider(configuration, registry, 2_000, now::get);

        assertTrue(provider.getSchema(42).isEmpty().blockingGet());
        // At 1_999 ms after the failure the window is still open. The string id 42 reaches the
        // same cache entry as the integer 42, so no second call is made.
        now.set(11_999);
        assertTrue(provider.getSchema("42").isEmpty().blockingGet());
        assertEquals(1, lookups.get());
        // At 12_000 the elapsed 2_000 equals the TTL, which already closes the window, so the
        // registry is asked again.
        now.set(12_000);
        provider.getSchema(42).blockingGet();
        assertEquals(2, lookups.get());
    }
}
