package com.mineza.policy.tokenexchange.configuration;

/**
 * Defines how the policy obtains the OAuth2 connection settings used by token exchange:
 * either from the OAuth2 resource referenced by this policy, or entered inline.
 */
public enum ConnectionMode {
    /** Connection settings come from the referenced OAuth2 resource. */
    RESOURCE,
    /** Connection settings (token endpoint, client credentials, TLS) are entered inline. */
    INLINE
}
