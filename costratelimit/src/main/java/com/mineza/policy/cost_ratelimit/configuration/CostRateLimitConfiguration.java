package com.mineza.policy.cost_ratelimit.configuration;

import com.mineza.policy.usageratelimit.core.MicroDollars;
import com.mineza.policy.usageratelimit.core.configuration.RateLimitConfiguration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Per-key cost quota. The max budget, the reservation amount and the reservation ceiling can be declared in USD. They
 * are held as USD and only converted to micro-dollars by the {@link #getLimit()}/{@link #getReservationAmount()}/
 * {@link #getReservationCeiling()}/{@link #fromEvaluatedLimit(double)} overrides; when unset, the inherited values
 * apply.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class CostRateLimitConfiguration extends RateLimitConfiguration {

    /** Max budget in USD, converted to micro-dollars by {@link #getLimit()}. */
    private Double maxBudgetUsd;

    /** Reservation amount in USD, converted to micro-dollars by {@link #getReservationAmount()}. */
    private Double reservationAmountUsd;

    /** Reservation ceiling in USD, converted to micro-dollars by {@link #getReservationCeiling()}. */
    private Double reservationCeilingUsd;

    /**
     * Dynamic max budget expression in USD. When set, it is used as the limit expression and its evaluated value is
     * converted to micro-dollars by {@link #fromEvaluatedLimit(double)}.
     */
    private String dynamicMaxBudgetUsd;

    /**
     * A non-null maxBudgetUsd always takes precedence, and any raw limit set alongside it is
     * ignored.
     */
    @Override
    public long getLimit() {
        // The USD budget is converted to micro-dollars here; the inherited value is the fallback when no USD is set.
        return maxBudgetUsd != null ? MicroDollars.fromUsd(maxBudgetUsd) : super.getLimit();
    }

    // Same conversion as getLimit(), for the reservation amount.
    @Override
    public long getReservationAmount() {
        return reservationAmountUsd != null ? MicroDollars.fromUsd(reservationAmountUsd) : super.getReservationAmount();
    }

    // Same conversion as getLimit(), for the reservation ceiling.
    @Override
    public long getReservationCeiling() {
        return reservationCeilingUsd != null ? MicroDollars.fromUsd(reservationCeilingUsd) : super.getReservationCeiling();
    }

    /** Renders a micro-dollar amount for display. */
    public String describeAmount(long raw) {
        // Takes micro-dollars, such as the values returned by getLimit(), not USD.
        return MicroDollars.format(raw);
    }

    /** The dynamic USD budget expression when set, otherwise the inherited one. */
    @Override
    public String limitExpression() {
        // limitExpression() and fromEvaluatedLimit() must key on the same check, so an expression
        // taken from dynamicMaxBudgetUsd is converted from USD, while an inherited expression
        // keeps the inherited conversion.
        return writtenInDollars() ? dynamicMaxBudgetUsd : super.limitExpression();
    }

    /** A dynamic budget written in dollars converts to micro-dollars; all other paths inherit. */
    @Override
    public long fromEvaluatedLimit(double evaluated) {
        return writtenInDollars() ? MicroDollars.fromUsd(evaluated) : super.fromEvaluatedLimit(evaluated);
    }

    /** True when a dynamic budget in dollars is set. */
    private boolean writtenInDollars() {
        // A blank or whitespace-only expression counts as unset, so both the inherited expression
        // and its conversion apply.
        return dynamicMaxBudgetUsd != null && !dynamicMaxBudgetUsd.isBlank();
    }
}
