package com.mineza.policy.ai_routing.routing;

import com.mineza.policy.ai_routing.budget.BudgetMeasure;
import com.mineza.policy.ai_routing.configuration.AiRoutingPolicyConfiguration;
import com.mineza.policy.ai_routing.configuration.RoutingBand;
import com.mineza.policy.ai_routing.selector.Candidates;
import com.mineza.policy.ai_routing.selector.ModelSelector;
import com.mineza.policy.ai_routing.selector.ModelSelectors;

import java.util.ArrayList;
import java.util.List;

/**
 * The resolved routing table: the configured bands, compiled once.
 *
 * <p>Each band has a lower bound and an upper bound converted to the budget measure's measured
 * unit (no upper bound for a terminal or last band), its {@link Candidates} set and its
 * {@link ModelSelector} instance.
 *
 * <p>Built by {@link RoutingEngine}; {@link #match} then maps a measured value to the first band
 * whose range ends above it, walking the bands in order, and falls back to the last band.
 */
public class RoutingPlan {

    /**
     * An unmodifiable copy in configuration order. match depends on this order.
     */
    private final List<Band> bands;

    private RoutingPlan(List<Band> bands) {
        this.bands = List.copyOf(bands);
    }

    /** Compiles the configured bands into the routing table. */
    public static RoutingPlan compile(
        AiRoutingPolicyConfiguration configuration,
        ModelSelectors selectors,
        BudgetMeasure budgetMeasure
    ) {
        List<RoutingBand> configured = configuration.getBands();
        List<Band> compiled = new ArrayList<>(configured.size());
        // The first band starts at 0.0. Each later band starts at the previous band's upper bound.
        double lower = 0.0;
        for (int i = 0; i < configured.size(); i++) {
            RoutingBand band = configured.get(i);
            // Example: three bands with below 10 and 50 give [0, m(10)), [m(10), m(50)) and [m(50)
            // and above), where m is toMeasured.
            boolean isLast = i == configured.size() - 1;
            // A boundary on the last band is ignored: it is unbounded either way.
            Double upper = (band.isTerminal() || isLast) ? null : budgetMeasure.toMeasured(band.getBelow());
            compiled.add(
                new Band(
                    label(i + 1, band, lower, upper, budgetMeasure),
                    lower,
                    upper,
                    Candidates.from(band.getCandidates()),
                    selectors.get(band.getSelector()).forBand()
                )
            );
            // A terminal band leaves lower unchanged. match never walks past it, so bands after it
            // are reached only through last() for an unknown value.
            if (upper != null) {
                lower = upper;
            }
        }
        return new RoutingPlan(compiled);
    }

    /** Bands in configuration order. */
    public List<Band> bands() {
        return bands;
    }

    /** First band whose range ends above the measured value; last band as a fallback. */
    public Band match(double value) {
        // Upper bounds are exclusive: a value equal to a band's upper goes to the next band. A NaN
        // value fails every bounded test and lands on the unbounded band.
        for (int i = 0; i < bands.size(); i++) {
            Band band = bands.get(i);
            if (band.endsAbove(value)) {
                return band;
            }
        }
        // Not reached for a non-empty plan, since the last band is always unbounded. On an empty
        // plan, getLast throws NoSuchElementException.
        return last();
    }

    public Band first() {
        // Throws NoSuchElementException when the plan has no bands.
        return bands.getFirst();
    }

    public Band last() {
        return bands.getLast();
    }

    /**
     * Multi-line rendering of the compiled table (labels → candidate chains), for the
     * routing confirmation log.
     */
    public String describe() {
        StringBuilder rendered = new StringBuilder();
        for (Band band : bands) {
            rendered.append("\n  ").append(band.label()).append(" -> ");
            if (band.candidates().isEmpty()) {
                rendered.append("(no model - the caller's choice stands)");
            } else {
                // Rotation 0 is the declared order, not what the selector will return.
                rendered.append(String.join(", ", band.candidates().rotation(0).refs()));
                rendered.append(" [").append(band.selector().name()).append(']');
            }
        }
        return rendered.toString();
    }

    private static String label(int position, RoutingBand band, double lower, Double upper, BudgetMeasure unit) {
        String range = (upper == null)
            ? "[" + unit.format(lower) + " and above]"
            : "[" + unit.format(lower) + ", " + unit.format(upper) + ")";
        // The name is trimmed and a blank name is omitted. Example: position 2 with name " fast "
        // gives "#2 fast " followed by the range.
        String name = (band.getName() != null && !band.getName().isBlank()) ? band.getName().trim() + " " : "";
        return "#" + position + " " + name + range;
    }

    /**
     * A compiled band: its range {@code [lower, upper)} over measured units (upper unbounded
     * when {@code null}), the candidate set, and the selector instance - resolved once here and
     * shared by every request matching the band.
     */
    public record Band(String label, double lower, Double upper, Candidates candidates, ModelSelector selector) {
        public boolean endsAbove(double value) {
            // A null upper matches every value, including NaN.
            return upper == null || value < upper;
        }
    }
}
