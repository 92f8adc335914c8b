// Part of the gateway stand-in: what every execution context of an exchange holds (components, attributes,
// metrics, the expression language).
package com.mineza.gateway;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.reporter.api.v4.metric.Metrics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

abstract class BaseExchange implements BaseExecutionContext {

    private final Map<Class<?>, Object> components;
    final Map<String, Object> attributes = new LinkedHashMap<>();
    final Map<String, Object> internalAttributes = new LinkedHashMap<>();
    final Metrics metrics = new Metrics();

    BaseExchange(Map<Class<?>, Object> components) {
        this.components = components;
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
        // In this stub each call builds a new engine over a freshly built variables map, so a
        // variable set on one engine is not seen by the next, unlike the gateway, whose context
        // keeps one engine for the whole exchange.
        return new SpelTemplateEngine(variables());
    }

    /** What the expression language sees: {@code context}, and what the exchange adds. */
    Map<String, Object> variables() {
        Map<String, Object> variables = new LinkedHashMap<>();
        variables.put("context", Map.of("attributes", attributes));
        return variables;
    }

    /** The expression language, with the message as {@code message}. */
    TemplateEngine templateEngineWith(Message message) {
        Map<String, Object> variables = variables();
        variables.put("message", ((StandInMessage) message).view());
        return new SpelTemplateEngine(variables);
    }

    /** Headers as the expression language reads them: by any case, each to its values. */
    static Map<String, List<String>> headers(HttpHeaders headers) {
        Map<String, List<String>> view = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        view.putAll(headers.toListValuesMap());
        return view;
    }
}
