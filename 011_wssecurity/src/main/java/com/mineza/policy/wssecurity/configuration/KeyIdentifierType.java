package com.mineza.policy.wssecurity.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Certificate reference type used when signing.
 *
 * <p>Default: {@link #BST_DIRECT_REFERENCE} embeds the full certificate.</p>
 */
@Getter
@AllArgsConstructor
public enum KeyIdentifierType {

    /**
     * Embeds the certificate as a {@code wsse:BinarySecurityToken}.
     */
    BST_DIRECT_REFERENCE(1),

    /**
     * Issuer DN + serial number.
     */
    ISSUER_SERIAL(2),

    /**
     * SHA-1 thumbprint of the certificate.
     */
    THUMBPRINT_SHA1(8),

    /**
     * Subject Key Identifier.
     */
    SKI(4);

    /**
     * Values are not in declaration order (THUMBPRINT_SHA1 is 8, SKI is 4), so use value rather
     * than ordinal(), and reordering constants does not change them.
     */
    private final int value;
}
