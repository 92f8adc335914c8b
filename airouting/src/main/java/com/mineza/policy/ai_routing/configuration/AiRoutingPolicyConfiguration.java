/*
 * Carries the routing settings, with Lombok generating the accessors, the builder and both
 * constructors. The explicit getters take the place of Lombok's for four fields, so that null or
 * blank values read as defaults: the built-in measure, ROUTE_LAST_BAND, KEEP_REQUESTED_MODEL and
 * an empty band list.
 */
package com.mineza.policy.ai_routing.configuration;

import com.mineza.policy.ai_routing.budget.BudgetMeasures;

import io.gravitee.policy.api.PolicyConfiguration;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Configuration of the AI routing policy: the budget measure to read, the fallbacks and the bands.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AiRoutingPolicyConfiguration implements PolicyConfiguration {

    /** The built-in measure. */
    public static final String DEFAULT_BUDGET_MEASURE = BudgetMeasures.COST_CONSUMED_PERCENT;

    @Builder.Default
    private String budgetMeasure = DEFAULT_BUDGET_MEASURE;

    @Builder.Default
    private UnknownBudgetBehaviour onUnknownBudget = UnknownBudgetBehaviour.ROUTE_LAST_BAND;

    /** What happens when the selected band has no candidate left. */
    @Builder.Default
    private EmptyCandidatesBehaviour onEmptyCandidates = EmptyCandidatesBehaviour.KEEP_REQUESTED_MODEL;

    private List<RoutingBand> bands;

    public String getBudgetMeasure() {
        return budgetMeasure == null || budgetMeasure.isBlank() ? DEFAULT_BUDGET_MEASURE : budgetMeasure;
    }

    public UnknownBudgetBehaviour getOnUnknownBudget() {
        return onUnknownBudget == null ? UnknownBudgetBehaviour.ROUTE_LAST_BAND : onUnknownBudget;
    }

    public EmptyCandidatesBehaviour getOnEmptyCandidates() {
        return onEmptyCandidates == null ? EmptyCandidatesBehaviour.KEEP_REQUESTED_MODEL : onEmptyCandidates;
    }

    public List<RoutingBand> getBands() {
        return bands == null ? List.of() : bands;
    }
}
