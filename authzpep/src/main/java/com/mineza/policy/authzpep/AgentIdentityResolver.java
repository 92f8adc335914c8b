package com.mineza.policy.authzpep;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Resolves the agent identity from the request's token claims, including
 * nested {@code act} delegation chains.
 * <p>
 * Claims consumed:
 * <ul>
 *   <li>{@code act.gis} — preferred identity anchor</li>
 *   <li>{@code azp} — fallback identity anchor</li>
 *   <li>{@code act.sub} — fallback when gis/azp are absent</li>
 *   <li>nested {@code act} / {@code actor_act} — delegation chain and origin</li>
 *   <li>{@code client_profile} — e.g. {@code ai_agent_graph}</li>
 *   <li>{@code act.sub_profile} — profile fallback</li>
 * </ul>
 * The top-level {@code sub} claim is not used.
 */
final class AgentIdentityResolver {

    /**
     * Shared by all calls; the class holds no per-request state.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(AgentIdentityResolver.class);

    /**
     * Caps how many nested act nodes either walk visits, so a deeply nested or cyclic claim set
     * cannot loop without end.
     */
    private static final int MAX_DEPTH = 25;
    private static final String AI_AGENT_PREFIX = "ai_agent";

    private AgentIdentityResolver() {}

    /**
     * Attempts to resolve agent identity from the current request's JWT claims.
     *
     * @param ctx HTTP execution context containing token claims
     * @return resolved identity, or empty if no agent claims were found
     */
    static Optional<ResolvedAgent> resolve(HttpExecutionContext ctx) {
        Map<String, Object> claims = readClaims(ctx);
        if (claims == null) {
            return Optional.empty();
        }

        var act = asStringMap(claims.get("act"));
        var clientProfile = asString(claims.get("client_profile"));
        var isAgent = isAiAgentProfile(clientProfile);
        // An act claim counts only when its sub is a non-blank string; a numeric sub is treated as
        // absent.
        var hasAct = act != null && act.containsKey("sub") && !isBlank(asString(act.get("sub")));

        // Either an ai_agent client profile or a delegating actor is required; plain user tokens
        // resolve to empty.
        if (!isAgent && !hasAct) {
            return Optional.empty();
        }

        // An agent profile with no act and no azp still ends here with a null id and yields empty.
        var clientId = resolveClientId(act, claims);
        if (isBlank(clientId)) {
            return Optional.empty();
        }

        var entityId = entityIdFor(clientId);
        var profile = extractProfile(clientProfile, act);
        var originEntityId = resolveOrigin(act);
        var chain = resolveChain(act);

        return Optional.of(new ResolvedAgent(entityId, clientId, profile, originEntityId, chain));
    }

    /**
     * Derives a stable name-based UUID (v3) from the agent's client_id.
     * The same client_id always produces the same UUID.
     */
    static String entityIdFor(String clientId) {
        return UUID.nameUUIDFromBytes(clientId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    record ResolvedAgent(
            String entityId,
            String clientId,
            String profile,
            String originEntityId,
            List<String> chain
    ) {}

    private static String resolveClientId(Map<String, Object> act, Map<String, Object> claims) {
        // act.gis takes precedence
        if (act != null) {
            var gis = asString(act.get("gis"));
            if (!isBlank(gis)) {
                return gis;
            }
        }
        // then azp, then act.sub
        var azp = asString(claims.get("azp"));
        if (!isBlank(azp)) {
            return azp;
        }
        return act == null ? null : asString(act.get("sub"));
    }

    private static String resolveOrigin(Map<String, Object> act) {
        if (act == null) {
            return null;
        }
        String deepest = null;
        // Identity-based, so a map nested inside itself stops the walk, while distinct maps with
        // equal content are each visited.
        var visited = Collections.newSetFromMap(new IdentityHashMap<Map<String, Object>, Boolean>());
        var current = act;
        // Follows only act, not actor_act. The deepest non-blank sub wins: act{sub:A, act{sub:B}}
        // gives entityIdFor("B"), and a blank inner sub keeps A.
        for (int i = 0; current != null && i < MAX_DEPTH; i++) {
            if (!visited.add(current)) {
                break;
            }
            var sub = asString(current.get("sub"));
            if (!isBlank(sub)) {
                deepest = sub;
            }
            current = asStringMap(current.get("act"));
        }
        return deepest != null ? entityIdFor(deepest) : null;
    }

    /**
     * Walks the delegation tree breadth-first, shallowest actor first, following
     * nested {@code act} nodes and {@code actor_act} branches, and collects the
     * entity id of each actor's {@code sub}.
     */
    private static List<String> resolveChain(Map<String, Object> act) {
        if (act == null) {
            return List.of();
        }
        var chain = new ArrayList<String>();
        var queue = new ArrayList<Map<String, Object>>();
        var visited = Collections.newSetFromMap(new IdentityHashMap<Map<String, Object>, Boolean>());
        int depth = 0;
        queue.add(act);
        // depth counts processed nodes, not tree levels, so at most MAX_DEPTH distinct actors
        // reach the chain.
        while (!queue.isEmpty() && depth < MAX_DEPTH) {
            // Taking from the head makes the queue FIFO, hence breadth-first; a node's act child
            // is queued before its actor_act branch.
            var current = queue.remove(0);
            if (current == null || !visited.add(current)) {
                continue;
            }

            var sub = asString(current.get("sub"));
            if (!isBlank(sub)) {
                // Two distinct nodes with the same sub add the same entity id twice.
                chain.add(entityIdFor(sub));
            }

            var child = asStringMap(current.get("act"));
            if (child != null) {
                queue.add(child);
            }

            var branch = asStringMap(current.get("actor_act"));
            if (branch != null) {
                queue.add(branch);
            }
            depth++;
        }
        return chain;
    }

    private static String extractProfile(String clientProfile, Map<String, Object> act) {
        if (isAiAgentProfile(clientProfile)) {
            // Cuts the original-case string after the prefix length: "ai_agent_graph" gives
            // "_graph". A bare "AI_AGENT" leaves nothing and falls back to sub_profile.
            String after = clientProfile.substring(AI_AGENT_PREFIX.length()).trim();
            if (!after.isEmpty()) {
                return after.toLowerCase();
            }
        }

        if (act == null) {
            return null;
        }

        var subProfile = asString(act.get("sub_profile"));
        return subProfile != null ? subProfile.toLowerCase() : null;
    }

    private static boolean isAiAgentProfile(String clientProfile) {
        return clientProfile != null && clientProfile.toLowerCase().startsWith(AI_AGENT_PREFIX);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readClaims(HttpExecutionContext ctx) {
        // JWT claims first, then the OAuth2 payload (as a map or a JSON string).
        Object jwtRaw = ctx.getAttribute("jwt.claims");
        // JWT claims win even when oauth.payload is also set; a non-map JWT attribute is ignored.
        if (jwtRaw instanceof Map) return (Map<String, Object>) jwtRaw;
        Object oauthRaw = ctx.getAttribute("oauth.payload");
        if (oauthRaw instanceof Map) return (Map<String, Object>) oauthRaw;
        if (oauthRaw instanceof String payload) {
            try {
                return new JsonObject(payload).getMap();
            } catch (Exception e) {
                // A malformed payload is logged at debug only and makes resolve return empty.
                ctx.withLogger(log).debug("Failed to parse oauth.payload as JSON: {}", e.getMessage());
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asStringMap(Object obj) {
        if (obj instanceof Map) {
            return (Map<String, Object>) obj;
        }
        return null;
    }

    private static String asString(Object obj) {
        // Only character sequences count as strings; numbers and booleans read as absent.
        return obj instanceof CharSequence ? obj.toString() : null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
