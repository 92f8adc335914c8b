/*
 * Holds the token-ratelimit settings as a bean whose getters and setters Lombok generates, exposed
 * to the gateway as PolicyConfiguration and to the engine as UsageRateLimitConfigurable.
 */
package com.mineza.policy.token_ratelimit;

import com.mineza.policy.usageratelimit.core.UsageRateLimitConfigurable;
import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;
import com.mineza.policy.usageratelimit.core.configuration.Strategy;

import io.gravitee.policy.api.PolicyConfiguration;

import lombok.Getter;
import lombok.Setter;

/** Configuration of the example token-ratelimit policy: what the core's engine reads. */
@Getter
@Setter
public class TokenConfiguration implements PolicyConfiguration, UsageRateLimitConfigurable {

    private Strategy strategy;
    private boolean addHeaders;
    private RateLimitConfiguration rate;
}
