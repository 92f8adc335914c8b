// Stand-in for the gateway's Kafka execution context: ends an exchange with a Kafka error.
package io.gravitee.gateway.reactive.api.context.kafka;

import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.protocol.Errors;

public interface KafkaExecutionContext extends BaseExecutionContext {
    Completable interruptWith(Errors error);
}
