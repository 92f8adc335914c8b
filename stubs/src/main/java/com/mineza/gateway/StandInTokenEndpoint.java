// Stand-in for an OAuth2 authorization server's token endpoint (RFC 8693 token exchange), on loopback:
// a known client (Basic header or form credentials) exchanges a subject token for a new access token derived
// from the subject token, audience and scope; errors are RFC 6749's.
package com.mineza.gateway;

import com.fasterxml.jackson.databind.JsonNode;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class StandInTokenEndpoint {

    private final Map<String, String> clients = new HashMap<>();
    private final Set<String> invalidSubjectTokens = new HashSet<>();
    private final String tokenType;
    private final long expiresIn;

    /**
     * The flow file's {@code tokenEndpoint}: {@code port}, {@code clients} (id to secret),
     * {@code invalidSubjectTokens}, {@code tokenType} and {@code expiresIn}.
     */
    StandInTokenEndpoint(Vertx vertx, JsonNode spec) {
        spec.path("clients").properties().forEach(client -> clients.put(client.getKey(), client.getValue().asText()));
        spec.path("invalidSubjectTokens").forEach(token -> invalidSubjectTokens.add(token.asText()));
        tokenType = spec.path("tokenType").asText("Bearer");
        expiresIn = spec.path("expiresIn").asLong(3600);
        HttpServer server = vertx.createHttpServer().requestHandler(request -> request.body(body -> answer(request, body.result().toString())));
        server.listen(spec.path("port").asInt(), "127.0.0.1").toCompletionStage().toCompletableFuture().join();
    }

    private void answer(HttpServerRequest request, String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        String clientId = form.get("client_id");
        String clientSecret = form.get("client_secret");
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            clientId = credentials[0];
            clientSecret = credentials.length == 2 ? credentials[1] : null;
        }
        if (clientId == null || !clients.containsKey(clientId) || !clients.get(clientId).equals(clientSecret)) {
            error(request, 401, "invalid_client", "client authentication failed");
        } else if (!"urn:ietf:params:oauth:grant-type:token-exchange".equals(form.get("grant_type"))) {
            error(request, 400, "unsupported_grant_type", "only token exchange is supported");
        } else if (form.get("subject_token") == null || form.get("subject_token_type") == null) {
            error(request, 400, "invalid_request", "subject_token and subject_token_type are required");
        } else if (invalidSubjectTokens.contains(form.get("subject_token"))) {
            error(request, 400, "invalid_grant", "the subject token is invalid");
        } else {
            // A real server issues tokens of its own making, but here the same exchanged
            // parameters always yield the same access token.
            JsonObject issued = new JsonObject()
                .put("access_token", derivedToken(form))
                .put("issued_token_type", form.getOrDefault("requested_token_type", "urn:ietf:params:oauth:token-type:access_token"))
                .put("token_type", tokenType)
                .put("expires_in", expiresIn);
            if (form.containsKey("scope")) {
                issued.put("scope", form.get("scope"));
            }
            request.response().putHeader("Content-Type", "application/json").end(issued.encode());
        }
    }

    /** Base64url of the exchanged parameters, so that the issued token says what it was derived from. */
    private static String derivedToken(Map<String, String> form) {
        StringBuilder derived = new StringBuilder();
        for (String name : new String[] { "subject_token", "audience", "scope", "resource", "actor_token" }) {
            if (form.containsKey(name)) {
                derived.append(derived.isEmpty() ? "" : ";").append(name).append('=').append(form.get(name));
            }
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(derived.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpServerRequest request, int status, String error, String description) {
        request
            .response()
            .setStatusCode(status)
            .putHeader("Content-Type", "application/json")
            .end(new JsonObject().put("error", error).put("error_description", description).encode());
    }
}
