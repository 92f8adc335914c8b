package com.mineza.policy.wssecurity.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Key transport (asymmetric wrapping) algorithm used to encrypt the symmetric key
 * with the recipient's public key (xenc:EncryptedKey).
 */
@Getter
@AllArgsConstructor
public enum KeyTransportAlgorithm {

    /**
     * RSAES-OAEP.
     */
    RSA_OAEP("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"),

    /**
     * RSAES-PKCS1-v1_5.
     */
    RSA_15("http://www.w3.org/2001/04/xmlenc#rsa-1_5");

    /**
     * Exact W3C XML Encryption algorithm identifier; receivers compare it verbatim, so it must not
     * be altered.
     */
    private final String uri;
}
