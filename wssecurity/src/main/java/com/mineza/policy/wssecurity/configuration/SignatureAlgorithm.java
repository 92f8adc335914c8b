package com.mineza.policy.wssecurity.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Signature algorithm (W3C XML Signature ds).
 */
@Getter
@AllArgsConstructor
public enum SignatureAlgorithm {

    /**
     * RSA with SHA-1.
     */
    RSA_SHA1("http://www.w3.org/2000/09/xmldsig#rsa-sha1"),

    /**
     * RSA with SHA-256.
     */
    RSA_SHA256("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),

    /**
     * RSA with SHA-384.
     */
    RSA_SHA384("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384"),

    /**
     * RSA with SHA-512.
     */
    RSA_SHA512("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");

    /**
     * Exact identifier written into the message; receivers compare it verbatim.
     */
    private final String uri;
}
