// Stand-in for the gateway's HTTP execution context: the request, the response and how a policy ends the exchange.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.gateway.reactive.api.policy.base.BasePolicy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.function.Function;

public interface HttpPlainExecutionContext extends BaseExecutionContext {
    HttpPlainRequest request();

    HttpPlainResponse response();

    /** Ends the exchange with the response as it stands. */
    Completable interrupt();

    /** Ends the exchange with the failure as the response. */
    Completable interruptWith(ExecutionFailure failure);

    /** Ends the exchange from a body transformation, with the response as it stands. */
    Maybe<Buffer> interruptBody();

    /** Ends the exchange from a body transformation, with the failure as the response. */
    Maybe<Buffer> interruptBodyWith(ExecutionFailure failure);

    void warnWith(ExecutionWarn warn);

    /** Runs the action in the response phase of this exchange, on behalf of the policy. */
    void addActionOnResponse(BasePolicy policy, Function<HttpPlainExecutionContext, Completable> action);
}
