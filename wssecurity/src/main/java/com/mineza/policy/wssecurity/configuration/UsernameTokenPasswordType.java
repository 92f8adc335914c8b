package com.mineza.policy.wssecurity.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How the UsernameToken carries the password (WS-Security UsernameToken Profile).
 */
@Getter
@AllArgsConstructor
public enum UsernameTokenPasswordType {

    /**
     * The password in clear.
     */
    TEXT("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText"),

    /**
     * Base64 of SHA-1 over nonce, created and password.
     */
    DIGEST("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");

    /**
     * Exact identifier written into the message; receivers compare it verbatim.
     */
    private final String uri;
}
