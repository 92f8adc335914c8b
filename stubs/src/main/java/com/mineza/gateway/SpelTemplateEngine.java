// Stand-in for the gateway's expression language: {#…} templates handed on to Spring Expression Language.
package com.mineza.gateway;

import io.gravitee.el.TemplateEngine;
import io.gravitee.el.exceptions.ExpressionEvaluationException;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Map;

import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.TypedValue;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Evaluates templates over the exchange's views ({@code request}, {@code context} …), given as maps whose
 * entries read as properties: {@code {#request.headers['X-Key'][0]}}.
 */
class SpelTemplateEngine implements TemplateEngine {

    private static final ExpressionParser PARSER = new SpelExpressionParser();
    private static final ParserContext TEMPLATE = new TemplateParserContext("{#", "}");

    private static final PropertyAccessor MAP_ENTRIES = new PropertyAccessor() {
        @Override
        public Class<?>[] getSpecificTargetClasses() {
            return new Class<?>[] { Map.class };
        }

        @Override
        public boolean canRead(EvaluationContext context, Object target, String name) {
            return target instanceof Map<?, ?> map && map.containsKey(name);
        }

        @Override
        public TypedValue read(EvaluationContext context, Object target, String name) {
            return new TypedValue(((Map<?, ?>) target).get(name));
        }

        @Override
        public boolean canWrite(EvaluationContext context, Object target, String name) {
            return false;
        }

        @Override
        public void write(EvaluationContext context, Object target, String name, Object newValue) throws AccessException {
            throw new AccessException("Read-only: " + name);
        }
    };

    private final Map<String, Object> variables;

    SpelTemplateEngine(Map<String, Object> variables) {
        this.variables = variables;
    }

    @Override
    public <T> Maybe<T> eval(String expression, Class<T> type) {
        return Maybe.defer(() -> {
            T value = evalNow(expression, type);
            return value == null ? Maybe.empty() : Maybe.just(value);
        });
    }

    @Override
    public <T> T evalNow(String expression, Class<T> type) {
        try {
            // A StandardEvaluationContext, without the method and type restrictions the gateway's
            // expression language applies, so a template may call any method or reach any type
            // here.
            StandardEvaluationContext context = new StandardEvaluationContext(variables);
            context.addPropertyAccessor(MAP_ENTRIES);
            context.setVariables(variables);
            return PARSER.parseExpression(expression, TEMPLATE).getValue(context, type);
        } catch (RuntimeException e) {
            throw new ExpressionEvaluationException("Unable to evaluate " + expression + ": " + e.getMessage(), e);
        }
    }
}
