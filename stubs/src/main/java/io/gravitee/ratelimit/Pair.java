// Stand-in for the gateway's rate-limit pair: a counter key and its limit.
package io.gravitee.ratelimit;

public record Pair(String key, long limit) {}
