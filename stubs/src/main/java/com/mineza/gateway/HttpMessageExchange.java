// Part of the gateway stand-in: the execution context of an HTTP message exchange (messages published and
// subscribed), as the gateway hands it to the policies.
package com.mineza.gateway;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Map;
import java.util.function.Function;

class HttpMessageExchange extends BaseExchange implements HttpMessageExecutionContext {

    final HttpHeaders requestHeaders = new HttpHeaders();
    final MessageSteps<Message> publish = new MessageSteps<>();
    final MessageSteps<Message> subscribe = new MessageSteps<>();

    HttpMessageExchange(Map<Class<?>, Object> components) {
        super(components);
    }

    @Override
    public Messages request() {
        return messages(publish);
    }

    @Override
    public Messages response() {
        return messages(subscribe);
    }

    private Messages messages(MessageSteps<Message> steps) {
        return new Messages() {
            @Override
            public HttpHeaders headers() {
                // Both sides give the same headers here, those read from the flow's messages,
                // whereas the gateway gives the subscribe side the response's own headers.
                return requestHeaders;
            }

            @Override
            public Completable onMessage(Function<Message, Maybe<Message>> onMessage) {
                return steps.add(flow -> flow.concatMapMaybe(onMessage::apply));
            }
        };
    }

    @Override
    public <T> Maybe<T> interruptMessageWith(ExecutionFailure failure) {
        return Maybe.error(new InterruptionFailureException(failure));
    }

    @Override
    public TemplateEngine getTemplateEngine(Message message) {
        return templateEngineWith(message);
    }
}
