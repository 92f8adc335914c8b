// Stand-in for the gateway's HTTP message execution context: messages published and subscribed through an API.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.function.Function;

public interface HttpMessageExecutionContext extends BaseExecutionContext {
    /** The published messages, with the headers of the request that opened the exchange. */
    Messages request();

    /** The subscribed messages. */
    Messages response();

    /** Ends the message flow with the failure. */
    <T> Maybe<T> interruptMessageWith(ExecutionFailure failure);

    /** The expression language, with the message as {@code message}. */
    TemplateEngine getTemplateEngine(Message message);

    interface Messages {
        HttpHeaders headers();

        /** Passes each message through the function: empty drops it. */
        Completable onMessage(Function<Message, Maybe<Message>> onMessage);
    }
}
