package com.mineza.policy.authzpep;

import com.mineza.policy.authzpdpauthzen.params.EvalParams;

import io.vertx.core.json.JsonObject;

/**
 * The PDP evaluation request, built as the AuthZEN endpoints build theirs, with the context the PEP merged.
 */
final class EvalWireBuilder {

    private EvalWireBuilder() {}

    static JsonObject buildV2(GaplAuthzPolicy.EvalParams params) {
        return com.mineza.policy.authzpdpauthzen.params.EvalWireBuilder.buildV2(
            new EvalParams(
                params.requestId(),
                params.subjectType(),
                params.subjectId(),
                params.subjectProperties(),
                params.action(),
                params.actionProperties(),
                params.resourceType(),
                params.resourceId(),
                params.resourceProperties(),
                params.context()
            )
        );
    }
}
