package com.mineza.policy.ai_routing.configuration;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One band: requests whose measure is below {@link #below} route to {@link #candidates}.
 *
 * <p>The band with no {@code below} is the <em>terminal</em> band and catches every request that
 * the earlier bands miss.
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class RoutingBand {

    private String name;

    /** Exclusive upper bound in the budget measure's unit. {@code null} marks the terminal band. */
    private Double below;

    /**
     * Optional selection strategy for this band, by the name of a
     * {@link com.mineza.policy.ai_routing.selector.ModelSelector}.
     */
    private String selector;

    /**
     * The candidates for this band, in order. An ordered list is a failover chain; one candidate is
     * just a chain of one.
     */
    private List<CandidateModel> candidates;

    /**
     * {@code true} when this band has no {@code below} and therefore acts as the catch-all.
     *
     * @return whether this is the terminal band
     */
    public boolean isTerminal() {
        // The validator accepts a null bound only on the last band, so at most one band, the last,
        // reports itself as terminal.
        return below == null;
    }

    /**
     * The candidates, never {@code null}.
     *
     * @return the (possibly empty) candidate list
     */
    public List<CandidateModel> getCandidates() {
        // An unset list reads as empty, so a band without candidates passes candidate validation
        // instead of failing on null. A set list is returned as-is, not copied.
        return candidates == null ? List.of() : candidates;
    }

    /**
     * The band's name, or a description of its bound when the band is unnamed.
     *
     * @return a non-null label
     */
    public String describe() {
        // A blank name counts as unnamed here, as it does in the validator's duplicate-name check.
        if (name != null && !name.isBlank()) {
            return name;
        }
        // The bound is concatenated as a Double, so an unnamed band with below 1000 reads "below
        // 1000.0".
        return isTerminal() ? "terminal" : "below " + below;
    }
}
