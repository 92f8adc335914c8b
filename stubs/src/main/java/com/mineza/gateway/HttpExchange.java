// Part of the gateway stand-in: the execution context of one exchange, as the gateway hands it to the policies.
package com.mineza.gateway;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.EntityResolver;
import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.base.BasePolicy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class HttpExchange extends BaseExchange implements HttpPlainExecutionContext, HttpExecutionContext {

    final StandInRequest request;
    final StandInResponse response = new StandInResponse();
    final List<ExecutionWarn> warnings = new ArrayList<>();
    final List<Function<HttpPlainExecutionContext, Completable>> responseActions = new ArrayList<>();
    final RecordingTracer tracer = new RecordingTracer();

    HttpExchange(Map<Class<?>, Object> components, StandInRequest request) {
        super(components);
        this.request = request;
    }

    /** What the expression language sees: {@code request}, {@code response}, {@code context}. */
    @Override
    Map<String, Object> variables() {
        Map<String, Object> variables = super.variables();
        variables.put("request", Map.of("id", request.id(), "method", request.method(), "path", request.path(), "headers", headers(request.headers())));
        variables.put("response", Map.of("status", response.status(), "headers", headers(response.headers())));
        return variables;
    }

    @Override
    public StandInRequest request() {
        return request;
    }

    @Override
    public StandInResponse response() {
        return response;
    }

    @Override
    public RecordingTracer getTracer() {
        return tracer;
    }

    /** The flow's declared entities, or none when it declares none. */
    @Override
    public EntityResolver entityResolver() {
        return getComponent(EntityResolver.class);
    }

    @Override
    public Completable interrupt() {
        return Completable.error(new InterruptionException());
    }

    @Override
    public Maybe<Buffer> interruptBodyWith(ExecutionFailure failure) {
        return Maybe.error(new InterruptionFailureException(failure));
    }

    @Override
    public Maybe<Buffer> interruptBody() {
        return Maybe.error(new InterruptionException());
    }

    @Override
    public Completable interruptWith(ExecutionFailure failure) {
        return Completable.error(new InterruptionFailureException(failure));
    }

    @Override
    public void warnWith(ExecutionWarn warn) {
        warnings.add(warn);
    }

    @Override
    public void addActionOnResponse(BasePolicy policy, Function<HttpPlainExecutionContext, Completable> action) {
        responseActions.add(action);
    }
}
