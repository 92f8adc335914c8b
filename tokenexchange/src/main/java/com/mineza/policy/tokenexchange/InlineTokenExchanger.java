/*
 * Sends an RFC 8693 token-exchange POST for one request and turns the endpoint's reply into a
 * TokenExchangeResponse or an error. exchange checks the endpoint, builds an ordered form from the
 * request, adds client credentials to a header or to that form, then sends it through one Vert.x
 * HttpClient kept per instance and shared by all later calls. A 200 body is checked and parsed;
 * any other status becomes an IllegalStateException whose message comes from describeError. Every
 * failure reaches the caller as an error signal of the returned Single.
 */
package com.mineza.policy.tokenexchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.tokenexchange.configuration.OAuthTokenExchangePolicyConfiguration;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.vertx.proxy.VertxProxyOptionsUtils;
import io.gravitee.resource.oauth2.api.tokenexchange.TokenExchangeRequest;
import io.gravitee.resource.oauth2.api.tokenexchange.TokenExchangeResponse;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.RequestOptions;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.CustomLog;

/**
 * Performs the RFC 8693 exchange in <em>inline</em> mode: it builds the standard
 * {@code POST} form from the per-request {@link TokenExchangeRequest}, authenticates
 * the gateway with the configured client credentials and parses the JSON response,
 * all without referencing any {@code OAuth2Resource}.
 *
 * <p>The token endpoint is taken from the policy's configuration; static client
 * credentials can be sent as an HTTP Basic <em>Authorization</em> header or as
 * {@code client_id}/{@code client_secret} form parameters.
 */
@CustomLog
class InlineTokenExchanger {

    private static final String TOKEN_EXCHANGE_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:token-exchange";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * parse rejects a 200 response in which any of these fields is missing, null or blank, so the
     * builder always receives non-empty values for all three.
     */
    private static final String[] REQUIRED_RESPONSE_FIELDS = {
        "access_token",
        "issued_token_type",
        "token_type",
    };

    /** HTTP client lazily built on first use and reused afterwards. */
    private volatile HttpClient httpClient;

    /**
     * Checks and header setup run right away when this is called, while the network work waits
     * until the returned Single is subscribed; the form is built and completed before the chain
     * encodes it.
     */
    Single<TokenExchangeResponse> exchange(
        HttpPlainExecutionContext ctx,
        OAuthTokenExchangePolicyConfiguration configuration,
        TokenExchangeRequest request
    ) {
        final String tokenEndpoint = configuration.getTokenEndpoint();
        // A blank endpoint fails through the Single instead of throwing, so the caller's error
        // handling catches it like a network failure.
        if (tokenEndpoint == null || tokenEndpoint.isBlank()) {
            return Single.error(new IllegalStateException("tokenEndpoint is required when the connection is configured inline"));
        }

        final Map<String, String> form = buildForm(request);

        // The timeout covers this single request; the connect timeout is set separately on the
        // shared client.
        RequestOptions options = new RequestOptions()
            .setMethod(HttpMethod.POST)
            .setAbsoluteURI(tokenEndpoint.trim())
            .setTimeout(configuration.getRequestTimeout());
        options.putHeader(HttpHeaders.ACCEPT, "application/json");
        options.putHeader(HttpHeaders.CONTENT_TYPE, "application/x-www-form-urlencoded");

        // This may add client_id and client_secret to the form, so it must run before encodeForm
        // turns the form into the body.
        applyClientAuthentication(configuration, options, form);

        // The body is read in full and paired with the status, so the status check below can
        // decide between parse and describeError on the same text.
        return getHttpClient(ctx, configuration)
            .rxRequest(options)
            .flatMap(httpRequest -> httpRequest.rxSend(encodeForm(form)))
            .flatMap(response -> response.rxBody().map(body -> new HttpResult(response.statusCode(), body.toString())))
            .map(result -> {
                // Only 200 counts as success; any other status, including other 2xx codes, is
                // turned into an error.
                if (result.statusCode() != 200) {
                    throw new IllegalStateException(describeError(ctx, result.statusCode(), result.body()));
                }
                return parse(result.body());
            });
    }

    /**
     * Sends the confidential-client credentials: an HTTP Basic <em>Authorization</em>
     * header or the {@code client_id}/{@code client_secret} form parameters.
     * When no credentials are configured the request is sent with no client authentication.
     */
    private void applyClientAuthentication(
        OAuthTokenExchangePolicyConfiguration configuration,
        RequestOptions options,
        Map<String, String> form
    ) {
        final String clientId = configuration.getClientId();
        final String clientSecret = configuration.getClientSecret();
        // Both values are needed; if either is null or blank, nothing is sent, not even the client
        // id alone.
        if (isBlank(clientId) || isBlank(clientSecret)) {
            return;
        }
        // For example, id "app" and secret "s3cret" become the header "Basic " plus the Base64 of
        // "app:s3cret" in UTF-8.
        if (configuration.isUseClientAuthorizationHeader()) {
            String credentials = Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)
            );
            options.putHeader(HttpHeaders.AUTHORIZATION, "Basic " + credentials);
        } else {
            form.put("client_id", clientId);
            form.put("client_secret", clientSecret);
        }
    }

    private static Map<String, String> buildForm(TokenExchangeRequest request) {
        // LinkedHashMap keeps insertion order, so the encoded body starts with grant_type,
        // subject_token and subject_token_type, and any client credentials come last.
        final Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", TOKEN_EXCHANGE_GRANT_TYPE);
        form.put("subject_token", request.getSubjectToken());
        form.put("subject_token_type", request.getSubjectTokenType());

        // Optional fields left null or blank are omitted from the form, never sent as empty
        // parameters.
        putIfPresent(form, "resource", request.getResource());
        putIfPresent(form, "audience", request.getAudience());
        putIfPresent(form, "scope", request.getScope());
        putIfPresent(form, "requested_token_type", request.getRequestedTokenType());
        putIfPresent(form, "actor_token", request.getActorToken());
        putIfPresent(form, "actor_token_type", request.getActorTokenType());
        return form;
    }

    /**
     * Keys and values are form-encoded in UTF-8, so a scope of "a b" is sent as scope=a+b, and
     * pairs are joined with "&" in map order.
     */
    private static String encodeForm(Map<String, String> form) {
        return form
            .entrySet()
            .stream()
            .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"));
    }

    private static TokenExchangeResponse parse(String body) {
        try {
            JsonNode payload = MAPPER.readTree(body);
            for (String field : REQUIRED_RESPONSE_FIELDS) {
                // path returns a missing node for absent fields, and asText("") turns it into "",
                // so absent and blank fields fail the same check.
                if (payload.path(field).asText("").isBlank()) {
                    throw new IllegalStateException("Token exchange response does not contain " + field);
                }
            }

            TokenExchangeResponse.Builder builder = TokenExchangeResponse.builder(
                payload.path("access_token").asText(),
                payload.path("issued_token_type").asText(),
                payload.path("token_type").asText()
            );
            // The optional fields are copied only when present and not JSON null, and are
            // otherwise left unset on the builder.
            if (payload.hasNonNull("expires_in")) {
                builder.expiresIn(payload.path("expires_in").asLong());
            }
            if (payload.hasNonNull("scope")) {
                builder.scope(payload.path("scope").asText());
            }
            if (payload.hasNonNull("refresh_token")) {
                builder.refreshToken(payload.path("refresh_token").asText());
            }
            return builder.build();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to parse the token exchange response", e);
        }
    }

    private static String describeError(HttpPlainExecutionContext ctx, int statusCode, String body) {
        try {
            JsonNode payload = MAPPER.readTree(body);
            // With no "error" field, asText(null) yields null and the method falls through to the
            // bare status message.
            String error = payload.path("error").asText(null);
            if (error != null) {
                String description = payload.path("error_description").asText(null);
                // For example, status 400 with
                // {"error":"invalid_request","error_description":"bad"} gives "token endpoint
                // returned 400 invalid_request: bad".
                return "token endpoint returned " + statusCode + " " + (description != null ? error + ": " + description : error);
            }
        } catch (IOException e) {
            // A body that is not JSON is logged only at debug level and still produces the plain
            // status message.
            ctx.withLogger(log).debug("Token exchange error response is not a valid JSON payload", e);
        }
        return "token endpoint returned " + statusCode;
    }

    private HttpClient getHttpClient(HttpPlainExecutionContext ctx, OAuthTokenExchangePolicyConfiguration configuration) {
        // Double-checked locking on the volatile field builds the client once. Connect timeout,
        // TLS and proxy settings come from the configuration of the first call, and later calls
        // reuse them.
        if (httpClient == null) {
            synchronized (this) {
                if (httpClient == null) {
                    HttpClientOptions options = new HttpClientOptions()
                        .setConnectTimeout(configuration.getConnectTimeout())
                        .setSsl(true)
                        .setTrustAll(configuration.isTrustAll())
                        .setVerifyHost(configuration.isVerifyHost());
                    if (configuration.isUseSystemProxy()) {
                        try {
                            // The proxy comes from the node's configuration, not the policy's; an
                            // IllegalStateException from it leaves the client with no proxy
                            // instead of failing the exchange.
                            options.setProxyOptions(VertxProxyOptionsUtils.buildProxyOptions(ctx.getComponent(Configuration.class)));
                        } catch (IllegalStateException e) {
                            //no usable proxy configured at the node level: proceed without proxy settings
                            ctx.withLogger(log).warn("A system proxy was requested but is not fully configured, ignoring it: {}", e.getMessage());
                        }
                    }
                    Vertx vertx = ctx.getComponent(Vertx.class);
                    // The client is created from the Vertx component of the execution context that
                    // triggered the first call.
                    httpClient = vertx.createHttpClient(options);
                }
            }
        }
        return httpClient;
    }

    private static void putIfPresent(Map<String, String> form, String key, String value) {
        if (!isBlank(value)) {
            form.put(key, value);
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Holds status and body together so the map step can check the status after the body has been
     * read.
     */
    private record HttpResult(int statusCode, String body) {}
}
