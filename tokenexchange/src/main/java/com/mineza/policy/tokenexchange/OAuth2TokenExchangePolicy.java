package com.mineza.policy.tokenexchange;

import com.mineza.policy.tokenexchange.configuration.ConnectionMode;
import com.mineza.policy.tokenexchange.configuration.OAuthTokenExchangePolicyConfiguration;
import com.mineza.policy.tokenexchange.configuration.OAuthTokenExchangePolicyConfigurationEvaluator;

import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.resource.api.ResourceManager;
import io.gravitee.resource.oauth2.api.OAuth2Resource;
import io.gravitee.resource.oauth2.api.tokenexchange.TokenExchangeRequest;
import io.gravitee.resource.oauth2.api.tokenexchange.TokenExchangeResponse;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.CustomLog;

/**
 * Performs an OAuth 2.0 Token Exchange (RFC 8693) for the current request.
 *
 * <p>The policy exchanges the configured subject token (and, when provided, an actor
 * token) either through an {@code OAuth2Resource} or inline against a configured token
 * endpoint. The resulting access token is stored in the execution context and can be
 * written as an authorization header on the request.
 */
@CustomLog
public class OAuth2TokenExchangePolicy implements HttpPolicy {

    private static final String POLICY_ID = "oauth2-token-exchange";
    private static final String ERROR_KEY = "OAUTH2_TOKEN_EXCHANGE_ERROR";

    private static final String ATTR_PREFIX = "token-exchange.";
    private static final String BEARER_SCHEME = "Bearer";
    /** Neutral {@code token_type} that names no scheme; {@code Bearer} is used instead. */
    private static final String TOKEN_TYPE_NOT_APPLICABLE = "N_A";

    private final OAuthTokenExchangePolicyConfigurationEvaluator evaluator;
    private final InlineTokenExchanger inlineTokenExchanger = new InlineTokenExchanger();

    public OAuth2TokenExchangePolicy(OAuthTokenExchangePolicyConfiguration configuration) {
        this.evaluator = new OAuthTokenExchangePolicyConfigurationEvaluator(configuration);
    }

    @Override
    public String id() {
        return POLICY_ID;
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        return evaluator.eval(ctx).flatMapCompletable(configuration -> exchange(ctx, configuration));
    }

    private Completable exchange(HttpPlainExecutionContext ctx, OAuthTokenExchangePolicyConfiguration configuration) {
        // 1. resolve the OAuth2 resource (resource mode only)
        OAuth2Resource<?> oauth2Resource = null;
        // Any mode other than INLINE, including a null mode, goes through the resource lookup.
        if (configuration.getConnectionMode() != ConnectionMode.INLINE) {
            final String resourceName = configuration.getOauth2Resource();
            oauth2Resource = ctx.getComponent(ResourceManager.class).getResource(resourceName, OAuth2Resource.class);
            if (oauth2Resource == null) {
                // A missing resource is reported as 500, a gateway-side setup problem, whereas a
                // failed exchange below is reported as 502.
                return ctx.interruptWith(
                    new ExecutionFailure(500)
                        .key(ERROR_KEY)
                        .message("No OAuth2 resource defined with name [" + resourceName + "]")
                );
            }
        }

        // 2. build the token exchange request
        final TokenExchangeRequest.Builder builder = TokenExchangeRequest.builder(
            configuration.getSubjectToken(),
            configuration.getSubjectTokenType()
        );
        applyIfPresent(configuration.getResource(), builder::resource);
        applyIfPresent(configuration.getAudience(), builder::audience);
        applyIfPresent(joinScopes(configuration.getScopes()), builder::scope);
        applyIfPresent(configuration.getRequestedTokenType(), builder::requestedTokenType);
        // The actor token and its type are set together; the type is passed even when it is null
        // or blank.
        if (configuration.getActorToken() != null && !configuration.getActorToken().isBlank()) {
            builder.actorToken(configuration.getActorToken(), configuration.getActorTokenType());
        }
        final TokenExchangeRequest request = builder.build();

        // 3. exchange: inline mode performs the request itself, resource mode delegates
        final OAuth2Resource<?> resource = oauth2Resource;
        // Single.create is lazy: resource.tokenExchange is only called when the returned
        // Completable is subscribed.
        final Single<TokenExchangeResponse> exchange = configuration.getConnectionMode() == ConnectionMode.INLINE
            ? inlineTokenExchanger.exchange(ctx, configuration, request)
            : Single.create(emitter ->
                resource.tokenExchange(
                    request,
                    response -> {
                        if (response.isSuccess()) {
                            emitter.onSuccess(response);
                        } else {
                            // A fallback cause keeps the 502 message from ending in "null" when
                            // the resource gives no throwable.
                            Throwable cause = response.getThrowable() != null
                                ? response.getThrowable()
                                : new IllegalStateException("Token exchange failed");
                            emitter.onError(cause);
                        }
                    }
                )
            );

        return exchange
            .flatMapCompletable(response -> {
                // Context attributes are written before the header, and both happen only on a
                // successful exchange.
                storeInContext(ctx, response);
                writeAuthorizationHeader(ctx, configuration, response);
                return Completable.complete();
            })
            .onErrorResumeNext(throwable -> {
                ctx.withLogger(log).debug("OAuth 2.0 token exchange failed", throwable);
                return ctx.interruptWith(
                    new ExecutionFailure(502)
                        .key(ERROR_KEY)
                        .message("OAuth 2.0 Token Exchange failed: " + throwable.getMessage())
                );
            });
    }

    private static void applyIfPresent(String value, Consumer<String> setter) {
        if (value != null && !value.isBlank()) {
            setter.accept(value);
        }
    }

    private static String joinScopes(List<String> scopes) {
        if (scopes == null || scopes.isEmpty()) {
            return null;
        }
        // Null and empty entries are dropped, e.g. ["read", "", null, "write"] gives "read write";
        // a list holding only such entries gives "", which applyIfPresent then skips.
        return scopes.stream().filter(scope -> scope != null && !scope.isEmpty()).collect(Collectors.joining(" "));
    }

    /**
     * Writes the exchanged token as an authorization header on the request, replacing
     * any existing value of that header.
     *
     * <p>Shared by the resource and inline modes. The header is written only when an
     * access token is present, so a response without one leaves the existing header
     * untouched instead of replacing it with an empty value.
     */
    private void writeAuthorizationHeader(
        HttpPlainExecutionContext ctx,
        OAuthTokenExchangePolicyConfiguration configuration,
        TokenExchangeResponse response
    ) {
        if (!configuration.isWriteAuthorizationHeader()) {
            return;
        }
        String headerName = configuration.getAuthorizationHeader();
        if (headerName == null || headerName.isBlank()) {
            // A blank header name falls back to the standard Authorization header.
            headerName = OAuthTokenExchangePolicyConfiguration.DEFAULT_AUTHORIZATION_HEADER;
        }
        final String accessToken = response.getAccessToken();
        if (accessToken == null || accessToken.isBlank()) {
            return;
        }
        ctx
            .request()
            .headers()
            .set(headerName.trim(), authorizationScheme(response.getTokenType()) + " " + accessToken);
    }

    /** Returns the exchanged token type to reuse, or {@code Bearer} when it is missing or not applicable. */
    private String authorizationScheme(String tokenType) {
        // The check trims and ignores case, so "n_a " maps to Bearer, while a type such as "DPoP"
        // is reused trimmed.
        if (tokenType == null || tokenType.isBlank() || TOKEN_TYPE_NOT_APPLICABLE.equalsIgnoreCase(tokenType.trim())) {
            return BEARER_SCHEME;
        }
        return tokenType.trim();
    }

    /** Exposes the exchanged token and its metadata to downstream policies and handlers. */
    private void storeInContext(HttpPlainExecutionContext ctx, TokenExchangeResponse response) {
        ctx.setAttribute(ATTR_PREFIX + "access_token", response.getAccessToken());
        ctx.setAttribute(ATTR_PREFIX + "token_type", response.getTokenType());
        ctx.setAttribute(ATTR_PREFIX + "expires_in", response.getExpiresIn());
        ctx.setAttribute(ATTR_PREFIX + "issued_token_type", response.getIssuedTokenType());
        // Scope and refresh token attributes are only set when the response carries them, so
        // readers must handle their absence.
        if (response.getScope() != null) {
            ctx.setAttribute(ATTR_PREFIX + "scope", response.getScope());
        }
        if (response.getRefreshToken() != null) {
            ctx.setAttribute(ATTR_PREFIX + "refresh_token", response.getRefreshToken());
        }
    }
}
