/*
 * This is a mutable settings bean for the policy, filled through its setters. Its getters
 * substitute defaults where a value is null, and where a status is zero, so callers never need to
 * check for null or zero themselves. The policy entry point reads the endpoint type to pick a
 * handler, and the batch handler reads the body mapping to locate AuthZEN fields in the request
 * JSON. BodyMapping holds one JSONPath-style expression per field.
 */
package com.mineza.policy.authzpdpauthzen.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class AuthzPdpAuthzenPolicyConfiguration implements PolicyConfiguration {

    /**
     * Chooses the behaviour when no PDP snapshot is available; a null setting reads back as DENY
     * through getNoSnapshotPolicy.
     */
    public enum NoSnapshotPolicy {
        /** Deny, no retry. */
        DENY,
        /** Retry within {@code noSnapshotMaxWaitMs}, every {@code noSnapshotRetryDelayMs}, then deny. */
        RETRY_THEN_DENY,
        /** allow even with no snapshot. */
        PERMIT
    }

    /**
     * Each constant selects one handler in the policy's onRequest switch; the three SEARCH_
     * constants share the search handler and differ only in the search type passed to it.
     */
    public enum EndpointType {
        EVALUATION,
        EVALUATIONS,
        SEARCH_SUBJECT,
        SEARCH_RESOURCE,
        SEARCH_ACTION
    }

    /**
     * The defaults mirror the AuthZEN request layout, so each path starts at the JSON root ($) and
     * names the matching request member.
     */
    public static class BodyMapping {
        private String subjectTypePath = "$.subject.type";
        private String subjectIdPath = "$.subject.id";
        private String subjectPropertiesPath = "$.subject.properties";

        private String actionPath = "$.action.name";
        private String actionPropertiesPath = "$.action.properties";

        private String resourceTypePath = "$.resource.type";
        private String resourceIdPath = "$.resource.id";
        private String resourcePropertiesPath = "$.resource.properties";

        private String contextPath = "$.context";

        public BodyMapping() {}

        /**
         * Returns the non-null paths in a fixed order: subject, action, resource, then context.
         * Setting a path to null removes it, so after setContextPath(null) the list holds eight
         * entries. Stream.toList gives an unmodifiable list.
         */
        public List<String> paths() {
            return Stream.of(
                    subjectTypePath, subjectIdPath, subjectPropertiesPath,
                    actionPath, actionPropertiesPath,
                    resourceTypePath, resourceIdPath, resourcePropertiesPath,
                    contextPath)
                    .filter(Objects::nonNull)
                    .toList();
        }

        public String getSubjectTypePath() { return subjectTypePath; }
        public void setSubjectTypePath(String v) { this.subjectTypePath = v; }
        public String getSubjectIdPath() { return subjectIdPath; }
        public void setSubjectIdPath(String v) { this.subjectIdPath = v; }
        public String getSubjectPropertiesPath() { return subjectPropertiesPath; }
        public void setSubjectPropertiesPath(String v) { this.subjectPropertiesPath = v; }
        public String getActionPath() { return actionPath; }
        public void setActionPath(String v) { this.actionPath = v; }
        public String getActionPropertiesPath() { return actionPropertiesPath; }
        public void setActionPropertiesPath(String v) { this.actionPropertiesPath = v; }
        public String getResourceTypePath() { return resourceTypePath; }
        public void setResourceTypePath(String v) { this.resourceTypePath = v; }
        public String getResourceIdPath() { return resourceIdPath; }
        public void setResourceIdPath(String v) { this.resourceIdPath = v; }
        public String getResourcePropertiesPath() { return resourcePropertiesPath; }
        public void setResourcePropertiesPath(String v) { this.resourcePropertiesPath = v; }
        public String getContextPath() { return contextPath; }
        public void setContextPath(String v) { this.contextPath = v; }
    }

    private EndpointType endpointType = EndpointType.EVALUATION;
    private boolean logDecisions;
    /**
     * Defaults are 1000 for the evaluation timeout, and 1500 and 200 for the no-snapshot wait and
     * retry delay; the NoSnapshotPolicy docs refer to these in milliseconds.
     */
    private long evalTimeoutMs = 1000;
    private NoSnapshotPolicy noSnapshotPolicy = NoSnapshotPolicy.DENY;
    private long noSnapshotMaxWaitMs = 1500;
    private long noSnapshotRetryDelayMs = 200;
    /**
     * setBodyMapping may null this field, but getBodyMapping still returns a usable default.
     */
    private BodyMapping bodyMapping = new BodyMapping();

    /** HTTP status the policy emits when the PDP snapshot is not yet loaded (cold-start); 0 means 503. */
    private int coldStartStatus = 503;

    /**
     * HTTP status the policy emits when the PDP is unavailable; 0 means 503.
     */
    private int unavailableStatus = 503;

    /**
     * A null setting reads back as EVALUATION, so the policy's switch never receives null.
     */
    public EndpointType getEndpointType() { return endpointType == null ? EndpointType.EVALUATION : endpointType; }
    public void setEndpointType(EndpointType endpointType) { this.endpointType = endpointType; }

    public boolean isLogDecisions() { return logDecisions; }
    public void setLogDecisions(boolean logDecisions) { this.logDecisions = logDecisions; }
    /**
     * Reads the same field as isLogDecisions; both names report one flag.
     */
    public boolean isDecisionLoggingEnabled() { return logDecisions; }

    public long getEvalTimeoutMs() { return evalTimeoutMs; }
    public void setEvalTimeoutMs(long evalTimeoutMs) { this.evalTimeoutMs = evalTimeoutMs; }

    public NoSnapshotPolicy getNoSnapshotPolicy() { return noSnapshotPolicy == null ? NoSnapshotPolicy.DENY : noSnapshotPolicy; }
    public void setNoSnapshotPolicy(NoSnapshotPolicy noSnapshotPolicy) { this.noSnapshotPolicy = noSnapshotPolicy; }

    public long getNoSnapshotMaxWaitMs() { return noSnapshotMaxWaitMs; }
    public void setNoSnapshotMaxWaitMs(long noSnapshotMaxWaitMs) { this.noSnapshotMaxWaitMs = noSnapshotMaxWaitMs; }

    public long getNoSnapshotRetryDelayMs() { return noSnapshotRetryDelayMs; }
    public void setNoSnapshotRetryDelayMs(long noSnapshotRetryDelayMs) { this.noSnapshotRetryDelayMs = noSnapshotRetryDelayMs; }

    /**
     * When the field is null, each call builds a new default BodyMapping, so changes made to the
     * returned object are not kept between calls.
     */
    public BodyMapping getBodyMapping() { return bodyMapping == null ? new BodyMapping() : bodyMapping; }
    public void setBodyMapping(BodyMapping bodyMapping) { this.bodyMapping = bodyMapping; }

    /**
     * Zero reads back as 503, so setColdStartStatus(0) yields 503; any other value, including a
     * negative one, is returned as set.
     */
    public int getColdStartStatus() { return coldStartStatus == 0 ? 503 : coldStartStatus; }
    public void setColdStartStatus(int coldStartStatus) { this.coldStartStatus = coldStartStatus; }

    /**
     * Same zero-to-503 substitution as the cold-start status.
     */
    public int getUnavailableStatus() { return unavailableStatus == 0 ? 503 : unavailableStatus; }
    public void setUnavailableStatus(int unavailableStatus) { this.unavailableStatus = unavailableStatus; }
}
