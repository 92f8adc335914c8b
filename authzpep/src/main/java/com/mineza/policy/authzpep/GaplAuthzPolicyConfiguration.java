package com.mineza.policy.authzpep;

import io.gravitee.policy.api.PolicyConfiguration;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What the PEP asks the PDP and how it enforces the answer. The subject, action and resource settings and
 * the values of the property and context maps are literals or whole {@code {#…}} expressions. Timings and
 * the no-snapshot handling default as the AuthZEN endpoints' configuration does.
 */
@Getter
@Setter
@NoArgsConstructor
public class GaplAuthzPolicyConfiguration implements PolicyConfiguration {

    public enum NoSnapshotPolicy {
        /** Deny, no retry. */
        DENY,
        /** Retry within {@code noSnapshotMaxWaitMs}, every {@code noSnapshotRetryDelayMs}, then deny. */
        RETRY_THEN_DENY,
        /** Allow even with no snapshot. */
        PERMIT
    }

    private String subjectType;
    private String subjectExpr;
    private String actionExpr;
    private String resourceType;
    private String resourceExpr;

    /** Property and context name to literal or expression. */
    private Map<String, String> subjectPropertiesExpr;
    private Map<String, String> actionPropertiesExpr;
    private Map<String, String> resourcePropertiesExpr;
    private Map<String, String> contextExpr;

    private NoSnapshotPolicy noSnapshotPolicy = NoSnapshotPolicy.DENY;
    private long noSnapshotMaxWaitMs = 1500;
    private long noSnapshotRetryDelayMs = 200;
    /** Send timeout of each PDP call. */
    private long evalTimeoutMs = 1000;

    /** Status and message of the response that enforces a deny. */
    private int denyStatus = 403;
    private String denyMessage = "Access denied";

    /** Whether the evaluation is traced, and whether the span records the subject and resource ids. */
    private boolean tracingEnabled;
    private boolean tracingRecordIds;

    private boolean logDecisions;

    /** Whether an agent identity is resolved from the token claims and sent to the PDP. */
    private boolean resolveAgentIdentity = true;

    /** A null set here, for example by deserialization, reads back as DENY. */
    public NoSnapshotPolicy getNoSnapshotPolicy() {
        return noSnapshotPolicy == null ? NoSnapshotPolicy.DENY : noSnapshotPolicy;
    }

    public boolean isDecisionLoggingEnabled() {
        return logDecisions;
    }

    public boolean resolvesAgentIdentity() {
        return resolveAgentIdentity;
    }
}
