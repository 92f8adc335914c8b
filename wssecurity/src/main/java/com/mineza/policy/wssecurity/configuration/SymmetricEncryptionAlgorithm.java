package com.mineza.policy.wssecurity.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Symmetric encryption algorithm (W3C XML Encryption xenc).
 */
@Getter
@AllArgsConstructor
public enum SymmetricEncryptionAlgorithm {

    /**
     * AES-128 in CBC mode.
     */
    AES_128("http://www.w3.org/2001/04/xmlenc#aes128-cbc", "AES", 128),

    /**
     * AES-256 in CBC mode.
     */
    AES_256("http://www.w3.org/2001/04/xmlenc#aes256-cbc", "AES", 256),

    /**
     * Triple DES in CBC mode (168-bit key).
     */
    TRIPLE_DES("http://www.w3.org/2001/04/xmlenc#tripledes-cbc", "DESede", 168);

    /**
     * uri is the exact xenc identifier written into the message. TRIPLE_DES gives keySize 168, the
     * effective bits of its 24-byte key.
     */
    private final String uri;

    /** JCE key algorithm name (e.g., "AES", "DESede"). */
    private final String jceAlgorithm;

    /** Key size in bits. */
    private final int keySize;
}
