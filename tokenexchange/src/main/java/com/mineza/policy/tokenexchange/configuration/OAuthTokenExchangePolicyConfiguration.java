package com.mineza.policy.tokenexchange.configuration;

import io.gravitee.policy.api.PolicyConfiguration;
import io.gravitee.secrets.api.annotation.Secret;
import io.gravitee.secrets.api.el.FieldKind;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates a getter and setter for every field, so each field initializer below is the
 * value used when a setting is left out.
 */
@Getter
@Setter
public class OAuthTokenExchangePolicyConfiguration implements PolicyConfiguration {

    public static final String DEFAULT_AUTHORIZATION_HEADER = "Authorization";
    public static final int DEFAULT_CONNECT_TIMEOUT = 3000;
    public static final long DEFAULT_REQUEST_TIMEOUT = 10000L;

    /**
     * Defaults to RESOURCE, so a configuration without a mode uses oauth2Resource and leaves the
     * inline settings unread.
     */
    private ConnectionMode connectionMode = ConnectionMode.RESOURCE;

    /**
     * The OAuth2 resource (from Resources) to use. Used in RESOURCE mode.
     */
    private String oauth2Resource;

    // ------------------------------------------------------------------
    // Inline connection (used when connectionMode = INLINE).
    // ------------------------------------------------------------------
    private String tokenEndpoint;

    @Secret(FieldKind.GENERIC)
    private String clientId;

    @Secret(FieldKind.PASSWORD)
    private String clientSecret;

    private boolean useClientAuthorizationHeader = true;

    // TLS / network
    private boolean trustAll = false;

    /**
     * Out of the box, trustAll is off and verifyHost is on.
     */
    private boolean verifyHost = true;

    private boolean useSystemProxy = false;

    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

    private long requestTimeout = DEFAULT_REQUEST_TIMEOUT;

    // ------------------------------------------------------------------
    // Token exchange request parameters
    // ------------------------------------------------------------------
    /** Target resource indicator(s). */
    private String resource;

    /** Audience of the requested token. */
    private String audience;

    /**
     * Has no initializer, so this stays null when no scope is configured.
     */
    private List<String> scopes;

    /** Requested token type URN. */
    private String requestedTokenType;

    // ------------------------------------------------------------------
    // Subject
    // ------------------------------------------------------------------
    private String subjectToken;

    private String subjectTokenType;

    // ------------------------------------------------------------------
    // Actor
    // ------------------------------------------------------------------
    private String actorToken;

    private String actorTokenType;

    // ------------------------------------------------------------------
    // Outcome
    // ------------------------------------------------------------------
    private boolean writeAuthorizationHeader = true;

    /**
     * HTTP header to write the exchanged token into when {@code writeAuthorizationHeader} is true
     * (e.g. {@code X-Token-Exchanged}).
     */
    private String authorizationHeader = DEFAULT_AUTHORIZATION_HEADER;
}
