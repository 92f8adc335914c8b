// Stand-in for the gateway reporter's authorization decision report: the fields the report factories set.
package io.gravitee.reporter.api.v4.report;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class DecisionReport {

    private final long timestamp;
    private final String gatewayId;
    private final String organizationId;
    private final String environmentId;
    private final String apiId;
    private final String planId;
    private final String applicationId;
    private final String eventId;
    private final Phase phase;
    private final String decisionPointType;
    private final String decisionPointId;
    private final String decisionPointVersion;
    private final String caller;
    private final String requestId;
    private final String subjectType;
    private final String subjectId;
    private final String actorType;
    private final String actorId;
    private final String action;
    private final String resourceType;
    private final String resourceId;
    private final String conversationId;
    private final String traceId;
    private final Enforced enforced;
    private final Status status;
    private final String verdict;
    private final Outcome outcome;
    private final IndeterminateCause indeterminateCause;
    private final String errorType;
    private final List<MatchedRule> matchedRules;
    private final List<String> reasons;
    private final Long durationNanos;

    public enum Phase { RESOLVED }

    public enum Status { SUCCESS, ERROR }

    public enum Enforced { ALLOW, DENY }

    public enum Outcome { ALLOW, DENY, INDETERMINATE }

    public enum IndeterminateCause { NOT_APPLICABLE, NOT_READY, TIMEOUT, ERROR }

    public record MatchedRule(String policyId, String policyName, String policyRevision, String effect, Map<String, Object> attributes) {}
}
