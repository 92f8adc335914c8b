// Part of the gateway stand-in: the execution context of a Kafka exchange (records produced and fetched), as the
// gateway hands it to the policies.
package com.mineza.gateway;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.protocol.Errors;
import org.reactivestreams.Publisher;

class KafkaExchange extends BaseExchange implements KafkaMessageExecutionContext, KafkaExecutionContext {

    final MessageSteps<KafkaMessage> produce = new MessageSteps<>();
    final MessageSteps<KafkaMessage> fetch = new MessageSteps<>();

    KafkaExchange(Map<Class<?>, Object> components) {
        super(components);
    }

    @Override
    public Records request() {
        return records(produce);
    }

    @Override
    public Records response() {
        return records(fetch);
    }

    private Records records(MessageSteps<KafkaMessage> steps) {
        return new Records() {
            @Override
            public Completable onMessage(Function<KafkaMessage, Maybe<KafkaMessage>> onMessage) {
                return steps.add(flow -> flow.concatMapMaybe(onMessage::apply));
            }

            @Override
            public Completable onMessages(Function<Flowable<KafkaMessage>, Publisher<KafkaMessage>> onMessages) {
                return steps.add(onMessages);
            }
        };
    }

    @Override
    public KafkaExecutionContext executionContext() {
        return this;
    }

    /** The Kafka client would get the error; the stand-in reports it as the failure. */
    @Override
    public Completable interruptWith(Errors error) {
        return Completable.error(new InterruptionFailureException(new ExecutionFailure(error.code()).key(error.name()).message(error.message())));
    }

    @Override
    public TemplateEngine getTemplateEngine(Message message) {
        return templateEngineWith(message);
    }
}
