package com.mineza.policy.ai_routing.budget;

import com.mineza.policy.ai_routing.Named;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;

import java.util.OptionalDouble;

/**
 * Resolves how much of the caller's budget is consumed, as a number in the scale of its
 * {@link MeasureUnit}.
 */
public interface BudgetMeasure extends Named {
    /**
     * Empty means the consumption is unknown. A present value is in the measured scale, for
     * example a 0..1 fraction for PERCENT.
     */
    OptionalDouble resolve(HttpPlainExecutionContext ctx);

    /** The scale this source reads in. */
    MeasureUnit unit();

    /** A figure in this source's own scale, as it is reported back to an operator. */
    default String format(final double consumption) {
        return unit().format(consumption);
    }

    /** A bound as the operator authored it, brought into the scale this source reports in. */
    default double toMeasured(final double authored) {
        // For PERCENT, an authored bound of 80 becomes 0.8.
        return unit().toMeasured(authored);
    }

    /** The full range of the authored scale. */
    default double fullRange() {
        return unit().fullRange();
    }
}
