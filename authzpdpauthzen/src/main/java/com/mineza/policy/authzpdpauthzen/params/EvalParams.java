package com.mineza.policy.authzpdpauthzen.params;

import java.util.Map;

/**
 * The fields of one evaluation, as read from an AuthZEN body, that {@link EvalWireBuilder} composes into the
 * PDP request.
 */
public record EvalParams(
    String requestId,
    String subjectType,
    String subjectId,
    Map<String, Object> subjectProperties,
    String action,
    Map<String, Object> actionProperties,
    String resourceType,
    String resourceId,
    Map<String, Object> resourceProperties,
    Map<String, Object> context
) {}
