// Stand-in for the gateway's execution context: components, attributes, metrics, logging and expressions.
package io.gravitee.gateway.reactive.api.context.base;

import io.gravitee.el.TemplateEngine;
import io.gravitee.reporter.api.v4.metric.Metrics;

import java.util.Map;

import org.slf4j.Logger;

public interface BaseExecutionContext {
    <T> T getComponent(Class<T> componentClass);

    <T> T getAttribute(String name);

    void setAttribute(String name, Object value);

    void removeAttribute(String name);

    Map<String, Object> getAttributes();

    <T> T getInternalAttribute(String name);

    void setInternalAttribute(String name, Object value);

    void putInternalAttribute(String name, Object value);

    Metrics metrics();

    /** The logger to use for this exchange. */
    Logger withLogger(Logger logger);

    TemplateEngine getTemplateEngine();
}
