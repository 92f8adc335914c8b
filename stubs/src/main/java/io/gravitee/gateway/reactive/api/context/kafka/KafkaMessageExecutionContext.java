// Stand-in for the gateway's Kafka message execution context: records produced and fetched through the gateway.
package io.gravitee.gateway.reactive.api.context.kafka;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.function.Function;

import org.reactivestreams.Publisher;

public interface KafkaMessageExecutionContext extends BaseExecutionContext {
    /** The produced records. */
    Records request();

    /** The fetched records. */
    Records response();

    KafkaExecutionContext executionContext();

    /** The expression language, with the record as {@code message}. */
    TemplateEngine getTemplateEngine(Message message);

    interface Records {
        /** Passes each record through the function: empty drops it. */
        Completable onMessage(Function<KafkaMessage, Maybe<KafkaMessage>> onMessage);

        /** Passes the records through the function. */
        Completable onMessages(Function<Flowable<KafkaMessage>, Publisher<KafkaMessage>> onMessages);
    }
}
