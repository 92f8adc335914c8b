package com.mineza.policy.wssecurity.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.wss4j.dom.WSConstants;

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
    BST_DIRECT_REFERENCE(WSConstants.BST_DIRECT_REFERENCE),

    /**
     * Issuer DN + serial number.
     */
    ISSUER_SERIAL(WSConstants.ISSUER_SERIAL),

    /**
     * SHA-1 thumbprint of the certificate.
     */
    THUMBPRINT_SHA1(WSConstants.THUMBPRINT_IDENTIFIER),

    /**
     * Subject Key Identifier.
     */
    SKI(WSConstants.SKI_KEY_IDENTIFIER);

    /**
     * Values are not in declaration order (THUMBPRINT_SHA1 is 8, SKI is 4), so use value rather
     * than ordinal(), and reordering constants does not change them.
     */
    private final int value;
}
