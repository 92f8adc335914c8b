package com.mineza.policy.authzpep;

import io.vertx.core.json.JsonObject;

import java.util.List;

/** Reads the PDP's reply as the AuthZEN endpoints' mapper does, into the PEP's own summaries. */
final class AuthZenResponseMapper {

    private AuthZenResponseMapper() {}

    static List<GaplAuthzPolicy.MatchedPolicySummary> parseMatched(JsonObject body) {
        return com.mineza.policy.authzpdpauthzen.mapper.AuthZenResponseMapper.parseMatched(body)
            .stream()
            .map(matched -> new GaplAuthzPolicy.MatchedPolicySummary(matched.policyId(), matched.policyName(), matched.effect()))
            .toList();
    }

    static List<String> parseReasonAnnotations(JsonObject body) {
        return com.mineza.policy.authzpdpauthzen.mapper.AuthZenResponseMapper.parseReasonAnnotations(body);
    }
}
