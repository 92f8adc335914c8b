// Stand-in for the gateway's Kafka policy: the phases run on produced and fetched records.
package io.gravitee.gateway.reactive.api.policy.kafka;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.policy.base.BasePolicy;
import io.reactivex.rxjava3.core.Completable;

public interface KafkaPolicy extends BasePolicy {
    default Completable onMessageRequest(KafkaMessageExecutionContext ctx) {
        return Completable.complete();
    }

    default Completable onMessageResponse(KafkaMessageExecutionContext ctx) {
        return Completable.complete();
    }
}
