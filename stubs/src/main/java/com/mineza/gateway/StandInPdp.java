// Stand-in for the policy decision point, which the gateway runs as a separate engine: answers evaluations
// on service:authz-pdp and searches on service:authz-pdp:search from the permit and forbid rules the flow
// file declares. Until its rules are loaded it fails with the 503 recipient failure that means no snapshot.
package com.mineza.gateway;

import com.fasterxml.jackson.databind.JsonNode;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

class StandInPdp {

    /**
     * One rule: effect permit or forbid over subject, action and resource, "*" for any, and optionally
     * {@code when} values at dotted paths of the request ({@code context.department}, {@code subject.properties.role}).
     */
    private record Rule(String id, String name, String effect, String subjectType, String subjectId, String action,
                        String resourceType, String resourceId, String reason, JsonObject when) {
        boolean matches(String subjectType, String subjectId, String action, String resourceType, String resourceId) {
            return any(this.subjectType, subjectType) && any(this.subjectId, subjectId) && any(this.action, action)
                && any(this.resourceType, resourceType) && any(this.resourceId, resourceId);
        }

        boolean holds(JsonObject request) {
            return when.fieldNames().stream().allMatch(path -> {
                Object value = request;
                for (String member : path.split("\\.")) {
                    value = value instanceof JsonObject object ? object.getValue(member) : null;
                }
                Object expected = when.getValue(path);
                // numbers by value, whatever their Java type (the flow's 3 an Integer, the request's a Long)
                return expected instanceof Number number && value instanceof Number other
                    ? number.doubleValue() == other.doubleValue()
                    : expected.equals(value);
            });
        }

        private static boolean any(String rule, String value) {
            return "*".equals(rule) || rule.equals(value);
        }
    }

    private final Vertx vertx;
    private final List<Rule> rules;
    private final long generation;
    private final long readyAt;
    private final long replyDelayMs;
    private final int failureCode;

    /**
     * The flow file's {@code pdp}: {@code rules} (none means no snapshot), {@code generation},
     * {@code readyAfterMs} (rules load that long after start), {@code replyDelayMs} and {@code failureCode}
     * (an engine that fails every call with that code).
     */
    StandInPdp(Vertx vertx, JsonNode spec) {
        this.vertx = vertx;
        this.rules = new ArrayList<>();
        spec.path("rules").forEach(rule -> rules.add(new Rule(
            rule.path("id").asText(""),
            rule.path("name").asText(""),
            rule.path("effect").asText("permit").toUpperCase(),
            rule.at("/subject/type").asText("*"),
            rule.at("/subject/id").asText("*"),
            rule.path("action").asText("*"),
            rule.at("/resource/type").asText("*"),
            rule.at("/resource/id").asText("*"),
            rule.path("reason").asText(null),
            new JsonObject(rule.path("when").isObject() ? rule.get("when").toString() : "{}")
        )));
        this.generation = spec.path("generation").asLong(1);
        this.readyAt = spec.has("rules") ? System.currentTimeMillis() + spec.path("readyAfterMs").asLong(0) : Long.MAX_VALUE;
        this.replyDelayMs = spec.path("replyDelayMs").asLong(0);
        this.failureCode = spec.path("failureCode").asInt(0);
        vertx.eventBus().<JsonObject>consumer("service:authz-pdp", message -> answer(message, this::evaluate));
        vertx.eventBus().<JsonObject>consumer("service:authz-pdp:search", message -> answer(message, this::search));
    }

    private void answer(Message<JsonObject> message, Consumer<Message<JsonObject>> handler) {
        Runnable reply = () -> {
            if (System.currentTimeMillis() < readyAt) {
                message.fail(503, "no policy snapshot loaded");
            } else if (failureCode != 0) {
                message.fail(failureCode, "policy engine failure");
            } else {
                handler.accept(message);
            }
        };
        if (replyDelayMs > 0) {
            vertx.setTimer(replyDelayMs, timer -> reply.run());
        } else {
            reply.run();
        }
    }

    /** FORBID over PERMIT over NOT_APPLICABLE; the matched policies are those of the deciding effect. */
    private void evaluate(Message<JsonObject> message) {
        long start = System.nanoTime();
        JsonObject wire = message.body();
        List<Rule> matched = matching(
            wire,
            wire.getJsonObject("subject").getString("type"),
            wire.getJsonObject("subject").getString("id"),
            wire.getJsonObject("action").getString("name"),
            wire.getJsonObject("resource").getString("type"),
            wire.getJsonObject("resource").getString("id")
        );
        String decision = matched.isEmpty() ? "NOT_APPLICABLE" : matched.getFirst().effect();
        JsonArray policies = new JsonArray();
        JsonArray reasons = new JsonArray();
        matched.forEach(rule -> {
            policies.add(new JsonObject().put("policyId", rule.id()).put("policyName", rule.name()).put("effect", rule.effect()));
            if (rule.reason() != null) {
                reasons.add(rule.reason());
            }
        });
        message.reply(new JsonObject()
            .put("decision", decision)
            .put("matchedPolicies", policies)
            .put("reasonAnnotations", reasons)
            .put("evaluationDurationNs", System.nanoTime() - start)
            .put("policyGeneration", generation));
    }

    /** The rules that decide: the matching forbid rules, or else the matching permit rules. */
    private List<Rule> matching(JsonObject request, String subjectType, String subjectId, String action, String resourceType, String resourceId) {
        List<Rule> forbid = new ArrayList<>();
        List<Rule> permit = new ArrayList<>();
        for (Rule rule : rules) {
            if (rule.matches(subjectType, subjectId, action, resourceType, resourceId) && rule.holds(request)) {
                (rule.effect().equals("FORBID") ? forbid : permit).add(rule);
            }
        }
        return forbid.isEmpty() ? permit : forbid;
    }

    private boolean permits(JsonObject request, String subjectType, String subjectId, String action, String resourceType, String resourceId) {
        List<Rule> deciding = matching(request, subjectType, subjectId, action, resourceType, resourceId);
        return !deciding.isEmpty() && deciding.getFirst().effect().equals("PERMIT");
    }

    /** The subjects, resources or actions the rules name and permit for the rest of the query, paged. */
    private void search(Message<JsonObject> message) {
        JsonObject wire = message.body();
        JsonObject subject = wire.getJsonObject("subject");
        JsonObject resource = wire.getJsonObject("resource");
        String action = wire.getJsonObject("action").getString("name");
        Set<String> found = new LinkedHashSet<>();
        for (Rule rule : rules) {
            switch (wire.getString("searchType")) {
                case "SUBJECT" -> {
                    if (!rule.subjectId().equals("*") && permits(wire, subject.getString("type"), rule.subjectId(), action, resource.getString("type"), resource.getString("id"))) {
                        found.add(rule.subjectId());
                    }
                }
                case "RESOURCE" -> {
                    if (!rule.resourceId().equals("*") && permits(wire, subject.getString("type"), subject.getString("id"), action, resource.getString("type"), rule.resourceId())) {
                        found.add(rule.resourceId());
                    }
                }
                default -> {
                    if (!rule.action().equals("*") && permits(wire, subject.getString("type"), subject.getString("id"), rule.action(), resource.getString("type"), resource.getString("id"))) {
                        found.add(rule.action());
                    }
                }
            }
        }
        List<String> all = new ArrayList<>(found);
        JsonObject page = wire.getJsonObject("page", new JsonObject());
        int offset;
        try {
            offset = Integer.parseInt(page.getString("next_token", "0"));
        } catch (NumberFormatException e) {
            offset = -1;
        }
        // a token that was not handed out is answered as a PDP answers a bad request
        if (offset < 0) {
            message.fail(400, "invalid page token: " + page.getString("next_token"));
            return;
        }
        int end = Math.min(all.size(), offset + page.getInteger("size", all.size()));
        JsonArray results = new JsonArray();
        for (String value : all.subList(Math.min(offset, end), end)) {
            results.add(switch (wire.getString("searchType")) {
                case "SUBJECT" -> new JsonObject().put("type", subject.getString("type")).put("id", value);
                case "RESOURCE" -> new JsonObject().put("type", resource.getString("type")).put("id", value);
                default -> new JsonObject().put("name", value);
            });
        }
        message.reply(new JsonObject()
            .put("page", new JsonObject().put("next_token", end < all.size() ? String.valueOf(end) : ""))
            .put("results", results));
    }
}
