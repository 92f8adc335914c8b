// Stand-in for the gateway's expression language engine; the gateway stand-in hands it on to SpEL.
package io.gravitee.el;

import io.reactivex.rxjava3.core.Maybe;

public interface TemplateEngine {
    /** Evaluates a {@code {#…}} template; empty when it yields null. */
    <T> Maybe<T> eval(String expression, Class<T> type);

    /** Evaluates a {@code {#…}} template at once; fails with ExpressionEvaluationException. */
    <T> T evalNow(String expression, Class<T> type);
}
