package com.mineza.policy.ai_routing.budget;

import com.mineza.policy.ai_routing.NamedRegistry;

import java.util.List;
import java.util.Set;

/**
 * The budget measures this policy resolves, addressed by the name configuration uses.
 */
public class BudgetMeasures {

    /** Share of the caller's budget already spent. */
    public static final String COST_CONSUMED_PERCENT = "COST_CONSUMED_PERCENT";

    // Context attribute holding the consumed cost as a ratio.
    public static final String ATTR_COST_CONSUMED_RATIO = "llmproxy.cost.consumed.ratio";

    private final NamedRegistry<BudgetMeasure> registry;

    public BudgetMeasures() {
        this(defaults());
    }

    public BudgetMeasures(final List<BudgetMeasure> measures) {
        this.registry = new NamedRegistry<>(measures);
    }

    /** The measures used when none are supplied. */
    public static List<BudgetMeasure> defaults() {
        // The only built-in measure. It reads a 0..1 ratio from the context attribute, and
        // operators author its bounds on 0..100.
        return List.of(
            new ContextAttributeMeasure(COST_CONSUMED_PERCENT, ATTR_COST_CONSUMED_RATIO, MeasureUnit.PERCENT)
        );
    }

    public Set<String> names() {
        // Returned names are normalised, so they are trimmed and upper-cased.
        return registry.names();
    }

    public boolean contains(final String name) {
        return registry.contains(name);
    }

    public BudgetMeasure get(final String name) {
        // Unknown, null or blank names throw, and the message lists the known names.
        return registry
            .find(name)
            .orElseThrow(() -> new IllegalArgumentException("Unknown budget measure '" + name + "'. Known measures: " + names()));
    }
}
