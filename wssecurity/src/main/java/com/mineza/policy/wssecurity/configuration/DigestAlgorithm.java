package com.mineza.policy.wssecurity.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Digest algorithm of the signature references (W3C XML Signature / Encryption).
 */
@Getter
@AllArgsConstructor
public enum DigestAlgorithm {

    /**
     * SHA-1.
     */
    SHA1("http://www.w3.org/2000/09/xmldsig#sha1"),

    /**
     * SHA-256.
     */
    SHA256("http://www.w3.org/2001/04/xmlenc#sha256"),

    /**
     * SHA-384.
     */
    SHA384("http://www.w3.org/2001/04/xmldsig-more#sha384"),

    /**
     * SHA-512.
     */
    SHA512("http://www.w3.org/2001/04/xmlenc#sha512");

    /**
     * Exact identifier written into the message; receivers compare it verbatim.
     */
    private final String uri;
}
