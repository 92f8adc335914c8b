package com.mineza.policy.wssecurity.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * WS-Security policy configuration for generating a secured SOAP message.
 */
@Getter
@Setter
@NoArgsConstructor
public class GenerateWsSecurityPolicyConfiguration implements PolicyConfiguration {

    // ===== Keystore =====

    /** Base64-encoded keystore containing the private key. */
    private String keyStoreBase64;
 
    /** Password for the keystore. */
    private String keyStorePassword;
 
    /** Alias of the private key entry inside the keystore. */
    private String certificateAlias;
 
    /** Password for the private key inside the keystore. */
    private String certificatePassword;

    // ===== Signature =====

    /** Whether to sign the message. Default: true. */
    private boolean signatureEnabled = true;

    /**
     * Signature algorithm.
     * Default: RSA_SHA256.
     */
    private SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.RSA_SHA256;

    /**
     * Digest algorithm.
     * Default: SHA256.
     */
    private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;

    /**
     * How the signing certificate is referenced.
     *
     * <p>Default: {@code BST_DIRECT_REFERENCE}.
     */
    private KeyIdentifierType keyIdentifierType = KeyIdentifierType.BST_DIRECT_REFERENCE;

    // ===== Timestamp =====

    /**
     * Whether to add a WS-Timestamp to the SOAP Header.
     * Default: false.
     */
    private boolean timestampEnabled = false;

    /**
     * TTL for the timestamp, in seconds.
     * Default: 300.
     */
    private int timestampTtlSeconds = 300;

    /**
     * Whether to sign the Timestamp element.
     * Default: true.
     */
    private boolean signTimestamp = true;

    // ===== WS-Security UsernameToken =====

    /** Whether to add a WS-Security UsernameToken to the SOAP Header. Default: false. */
    private boolean usernameTokenEnabled = false;

    /**
     * Username value for the UsernameToken.
     */
    private String usernameTokenName;

    /**
     * Password value for the UsernameToken.
     */
    private String usernameTokenPassword;

    /**
     * Password type for the UsernameToken.
     *
     * Default: {@code TEXT}.
     */
    private UsernameTokenPasswordType usernameTokenPasswordType = UsernameTokenPasswordType.TEXT;

    /**
     * Add a Nonce element to the UsernameToken. Default: false.
     */
    private boolean usernameTokenAddNonce = false;

    /**
     * Add a Created element to the UsernameToken. Default: false.
     */
    private boolean usernameTokenAddCreated = false;

    // ===== WS-Security Encryption =====

    /**
     * Whether to encrypt the message using XML Encryption. Default: false.
     */
    private boolean encryptionEnabled = false;

    /** Symmetric algorithm for encryption. Default: AES_128. */
    private SymmetricEncryptionAlgorithm encryptionSymAlgorithm = SymmetricEncryptionAlgorithm.AES_128;

    /**
     * Key transport algorithm for wrapping the symmetric key with the recipient's public key.
     * Default: RSA_OAEP.
     */
    private KeyTransportAlgorithm encryptionKeyTransportAlgorithm = KeyTransportAlgorithm.RSA_OAEP;

    /**
     * Alias of the recipient certificate used to encrypt the symmetric key.
     */
    private String encryptionCertificateAlias;

    // ===== SOAP convention =====

    /**
     * Whether to set mustUnderstand on the wsse:Security header element.
     * Default: true.
     */
    private boolean mustUnderstand = true;

    /**
     * Whether external entities are allowed when parsing. Default: false.
     */
    private boolean allowExternalEntities = false;
}
