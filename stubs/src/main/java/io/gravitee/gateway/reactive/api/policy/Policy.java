// Stand-in for the gateway's older policy interface: the phases run on the older HTTP execution context.
package io.gravitee.gateway.reactive.api.policy;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.policy.base.BasePolicy;
import io.reactivex.rxjava3.core.Completable;

public interface Policy extends BasePolicy {
    default Completable onRequest(HttpExecutionContext ctx) {
        return Completable.complete();
    }

    default Completable onResponse(HttpExecutionContext ctx) {
        return Completable.complete();
    }
}
