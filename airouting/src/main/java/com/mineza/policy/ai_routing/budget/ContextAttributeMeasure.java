package com.mineza.policy.ai_routing.budget;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.OptionalDouble;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Reads a budget value another policy has published into the gateway context.
 */
public class ContextAttributeMeasure implements BudgetMeasure {

    private static final Logger log = NodeLoggerFactory.getLogger(ContextAttributeMeasure.class);

    private final String name;
    /**
     * This is the context attribute key read on every resolve call. The unit is only reported
     * through unit() and is never applied to the value here, so resolve returns the raw published
     * number.
     */
    private final String attribute;
    private final MeasureUnit unit;
    // Each problem is reported once per measure instance, not per request.
    private final AtomicBoolean unusableReported = new AtomicBoolean();
    private final AtomicBoolean unpublishedReported = new AtomicBoolean();

    public ContextAttributeMeasure(final String name, final String attribute, final MeasureUnit unit) {
        this.name = name;
        this.attribute = attribute;
        this.unit = unit;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public MeasureUnit unit() {
        return unit;
    }

    /**
     * Empty means the budget is unknown: the attribute is missing, not numeric or not finite.
     */
    @Override
    public OptionalDouble resolve(final HttpPlainExecutionContext ctx) {
        return toDouble(ctx, ctx.getAttribute(attribute));
    }

    private OptionalDouble toDouble(final HttpPlainExecutionContext ctx, final Object value) {
        // A Number is read through doubleValue, so an Integer 1 reads as 1.0. A String is trimmed
        // and then parsed, so " 0.42 " reads as 0.42.
        return switch (value) {
            case null -> unpublished(ctx);
            case Number number -> finiteOrUnusable(ctx, number.doubleValue(), number);
            case String text -> parse(ctx, text);
            default -> unusable(ctx, value);
        };
    }

    private OptionalDouble parse(final HttpPlainExecutionContext ctx, final String text) {
        try {
            return finiteOrUnusable(ctx, Double.parseDouble(text.trim()), text);
        } catch (final NumberFormatException e) {
            return unusable(ctx, text);
        }
    }

    // NaN and infinite values are treated as unusable.
    private OptionalDouble finiteOrUnusable(final HttpPlainExecutionContext ctx, final double value, final Object published) {
        return Double.isFinite(value) ? OptionalDouble.of(value) : unusable(ctx, published);
    }

    private OptionalDouble unusable(final HttpPlainExecutionContext ctx, final Object published) {
        // compareAndSet lets exactly one thread make the first report, so concurrent requests do
        // not each log it. Later problems of the same kind stay silent for the lifetime of this
        // instance.
        if (unusableReported.compareAndSet(false, true)) {
            ctx
                .withLogger(log)
                .warn(
                    "[ai-routing] '{}' holds '{}', which is not a usable budget share - the budget reads as unknown and " +
                        "routing takes its unknown-budget fallback until this is fixed",
                    attribute,
                    published
                );
        }
        return OptionalDouble.empty();
    }

    private OptionalDouble unpublished(final HttpPlainExecutionContext ctx) {
        if (unpublishedReported.compareAndSet(false, true)) {
            ctx
                .withLogger(log)
                .warn(
                    "[ai-routing] nothing has published '{}', so the budget reads as unknown and routing takes its " +
                        "unknown-budget fallback - check that the policy metering the budget runs earlier in this flow",
                    attribute
                );
        }
        return OptionalDouble.empty();
    }
}
