// Stand-in for the gateway's rate-limit key settings.
package io.gravitee.ratelimit;

public interface KeyConfiguration {
    /** A custom key, literal or {@code {#…}} expression; may be blank. */
    String getKey();

    /** Whether the custom key alone identifies the counter, without the API and subscription. */
    boolean isUseKeyOnly();
}
