/*
 * Static helpers on both sides of the PDP exchange. The parse methods read the reply JSON
 * leniently: a null body, a missing or empty array gives an immutable empty list, and null or
 * blank entries are dropped. The build methods produce the client-facing JSON, where "decision" is
 * a boolean and "context" holds the reason and, for decisions, the matched policies.
 */
package com.mineza.policy.authzpdpauthzen.mapper;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the PDP's wire reply into AuthZEN body fragments and
 * extracts the audit-facing fields (matched policies, reason annotations).
 */
public final class AuthZenResponseMapper {

    static final String DECISION_PERMIT = "PERMIT";
    static final String DECISION_NOT_APPLICABLE = "NOT_APPLICABLE";

    private AuthZenResponseMapper() {}

    /**
     * Null array entries are skipped and missing fields default to empty strings, so a partial
     * policy entry still yields a summary.
     */
    public static List<MatchedPolicySummary> parseMatched(JsonObject body) {
        if (body == null) {
            return List.of();
        }
        JsonArray arr = body.getJsonArray("matchedPolicies");
        if (arr == null || arr.isEmpty()) {
            return List.of();
        }
        List<MatchedPolicySummary> out = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            JsonObject mp = arr.getJsonObject(i);
            if (mp == null) {
                continue;
            }
            out.add(new MatchedPolicySummary(mp.getString("policyId", ""), mp.getString("policyName", ""), mp.getString("effect", "")));
        }
        return out;
    }

    public static List<String> parseReasonAnnotations(JsonObject body) {
        if (body == null) {
            return List.of();
        }
        JsonArray arr = body.getJsonArray("reasonAnnotations");
        if (arr == null || arr.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            // Null or blank strings are dropped, so ["", "x"] yields ["x"] and an all-blank array
            // yields an empty list.
            String reason = arr.getString(i);
            if (reason == null || reason.isBlank()) {
                continue;
            }
            out.add(reason);
        }
        return out;
    }

    /**
     * Annotations take priority: ["r1","r2"] gives "r1; r2" whatever the decision. Without them
     * PERMIT gives "matched policies", NOT_APPLICABLE gives "no matching policy", and any other
     * decision, including null, gives "denied by policy".
     */
    public static String reasonFor(String decision, List<String> reasonAnnotations) {
        if (reasonAnnotations != null && !reasonAnnotations.isEmpty()) {
            return String.join("; ", reasonAnnotations);
        }
        if (DECISION_PERMIT.equals(decision)) {
            return "matched policies";
        }
        if (DECISION_NOT_APPLICABLE.equals(decision)) {
            return "no matching policy";
        }
        return "denied by policy";
    }

    /**
     * matched must be non-null since it is iterated directly; an empty list gives an empty
     * matchedPolicies array. Result shape is
     * {"decision":bool,"context":{"reason":...,"matchedPolicies":[...]}}.
     */
    public static JsonObject buildDecisionBody(boolean decision, String reason, List<MatchedPolicySummary> matched) {
        JsonArray matchedJson = new JsonArray();
        for (MatchedPolicySummary mp : matched) {
            matchedJson.add(new JsonObject()
                .put("policyId", mp.policyId())
                .put("policyName", mp.policyName())
                .put("effect", mp.effect()));
        }
        return new JsonObject()
            .put("decision", decision)
            .put("context", new JsonObject().put("reason", reason).put("matchedPolicies", matchedJson));
    }

    /**
     * The status sits inside the body as well as on the response, nested under "error" with the
     * message.
     */
    public static JsonObject buildErrorBody(int status, String message) {
        return new JsonObject().put("error", new JsonObject().put("status", status).put("message", message));
    }

    /**
     * Unlike the error body, this keeps the decision shape with decision false and the fixed
     * reason "invalid_request", putting the detail in "message".
     */
    public static JsonObject buildInvalidEvaluation(String message) {
        return new JsonObject()
            .put("decision", false)
            .put("context", new JsonObject().put("reason", "invalid_request").put("message", message));
    }

    public static JsonObject buildFailedEvaluation(String reason) {
        return new JsonObject().put("decision", false).put("context", new JsonObject().put("reason", reason));
    }
}
