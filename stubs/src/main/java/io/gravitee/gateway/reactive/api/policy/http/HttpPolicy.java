// Stand-in for the gateway's HTTP policy: the phases the gateway runs on each exchange and on its messages.
package io.gravitee.gateway.reactive.api.policy.http;

import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.base.BasePolicy;
import io.reactivex.rxjava3.core.Completable;

public interface HttpPolicy extends BasePolicy {
    default Completable onRequest(HttpPlainExecutionContext ctx) {
        return Completable.complete();
    }

    default Completable onResponse(HttpPlainExecutionContext ctx) {
        return Completable.complete();
    }

    default Completable onMessageRequest(HttpMessageExecutionContext ctx) {
        return Completable.complete();
    }

    default Completable onMessageResponse(HttpMessageExecutionContext ctx) {
        return Completable.complete();
    }
}
