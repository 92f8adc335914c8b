// Part of the gateway stand-in: the execution context of one exchange, as the gateway hands it to the policies.
package com.mineza.gateway;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.EntityResolver;
import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.base.BasePolicy;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.slf4j.Logger;

class HttpExchange implements HttpPlainExecutionContext, HttpExecutionContext {

    private final Map<Class<?>, Object> components;
    final StandInRequest request;
    final StandInResponse response = new StandInResponse();
    final Map<String, Object> attributes = new LinkedHashMap<>();
    final Map<String, Object> internalAttributes = new LinkedHashMap<>();
    final Metrics metrics = new Metrics();
    final List<ExecutionWarn> warnings = new ArrayList<>();
    final List<Function<HttpPlainExecutionContext, Completable>> responseActions = new ArrayList<>();
    final RecordingTracer tracer = new RecordingTracer();

    HttpExchange(Map<Class<?>, Object> components, StandInRequest request) {
        this.components = components;
        this.request = request;
    }

    @Override
    public <T> T getComponent(Class<T> componentClass) {
        return componentClass.cast(components.get(componentClass));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name) {
        return (T) attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getInternalAttribute(String name) {
        return (T) internalAttributes.get(name);
    }

    @Override
    public void setInternalAttribute(String name, Object value) {
        internalAttributes.put(name, value);
    }

    @Override
    public void putInternalAttribute(String name, Object value) {
        internalAttributes.put(name, value);
    }

    @Override
    public Metrics metrics() {
        return metrics;
    }

    @Override
    public Logger withLogger(Logger logger) {
        return logger;
    }

    @Override
    public TemplateEngine getTemplateEngine() {
        return new SpelTemplateEngine(variables());
    }

    /** What the expression language sees: {@code request}, {@code response}, {@code context}. */
    Map<String, Object> variables() {
        Map<String, Object> variables = new LinkedHashMap<>();
        variables.put("request", Map.of("id", request.id(), "method", request.method(), "path", request.path(), "headers", headers(request.headers())));
        variables.put("response", Map.of("status", response.status(), "headers", headers(response.headers())));
        variables.put("context", Map.of("attributes", attributes));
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

    /** The stand-in resolves no entity names. */
    @Override
    public EntityResolver entityResolver() {
        return null;
    }

    @Override
    public Completable interrupt() {
        return Completable.error(new InterruptionException());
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

    private static Map<String, List<String>> headers(HttpHeaders headers) {
        Map<String, List<String>> view = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        view.putAll(headers.toListValuesMap());
        return view;
    }
}
