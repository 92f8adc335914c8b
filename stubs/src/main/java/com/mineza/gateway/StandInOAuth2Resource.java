// Stand-in for the gateway's OAuth2 resource: performs the RFC 8693 exchange itself, over HTTP, against its
// configured token endpoint and client (tokenEndpoint, clientId, clientSecret, useClientAuthorizationHeader).
package com.mineza.gateway;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.resource.oauth2.api.OAuth2Resource;
import io.gravitee.resource.oauth2.api.tokenexchange.TokenExchangeRequest;
import io.gravitee.resource.oauth2.api.tokenexchange.TokenExchangeResponse;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

class StandInOAuth2Resource implements OAuth2Resource<JsonNode> {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final JsonNode configuration;

    StandInOAuth2Resource(JsonNode configuration) {
        this.configuration = configuration;
    }

    @Override
    public void tokenExchange(TokenExchangeRequest request, Consumer<TokenExchangeResponse> handler) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
        form.put("subject_token", request.getSubjectToken());
        form.put("subject_token_type", request.getSubjectTokenType());
        form.put("resource", request.getResource());
        form.put("audience", request.getAudience());
        form.put("scope", request.getScope());
        form.put("requested_token_type", request.getRequestedTokenType());
        form.put("actor_token", request.getActorToken());
        form.put("actor_token_type", request.getActorTokenType());
        String clientId = configuration.path("clientId").asText();
        String clientSecret = configuration.path("clientSecret").asText();
        HttpRequest.Builder http = HttpRequest.newBuilder(URI.create(configuration.path("tokenEndpoint").asText()))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json");
        if (configuration.path("useClientAuthorizationHeader").asBoolean(true)) {
            http.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)));
        } else {
            form.put("client_id", clientId);
            form.put("client_secret", clientSecret);
        }
        String body = form
            .entrySet()
            .stream()
            .filter(entry -> entry.getValue() != null && !entry.getValue().isBlank())
            .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"));
        HTTP.sendAsync(http.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
            .whenComplete((response, error) -> handler.accept(error != null ? TokenExchangeResponse.failure(error) : read(response)));
    }

    private static TokenExchangeResponse read(HttpResponse<String> response) {
        try {
            JsonNode payload = GatewayStandIn.MAPPER.readTree(response.body());
            if (response.statusCode() != 200) {
                return TokenExchangeResponse.failure(new IllegalStateException(
                    "token endpoint returned " + response.statusCode() + " " + payload.path("error").asText() + ": " + payload.path("error_description").asText()
                ));
            }
            TokenExchangeResponse.Builder builder = TokenExchangeResponse.builder(
                payload.path("access_token").asText(),
                payload.path("issued_token_type").asText(),
                payload.path("token_type").asText()
            );
            if (payload.has("expires_in")) {
                builder.expiresIn(payload.get("expires_in").asLong());
            }
            if (payload.has("scope")) {
                builder.scope(payload.get("scope").asText());
            }
            return builder.build();
        } catch (Exception e) {
            return TokenExchangeResponse.failure(e);
        }
    }
}
