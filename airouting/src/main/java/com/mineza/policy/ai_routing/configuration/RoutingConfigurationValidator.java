package com.mineza.policy.ai_routing.configuration;

import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.boundsNotIncreasing;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.duplicateBandName;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.duplicateCandidate;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.emptyBand;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.invalidBound;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.invalidWeight;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.missingModel;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.missingTerminalBand;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.noBands;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.noConfiguration;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.paddedValue;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.unknownBudgetMeasure;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.unknownSelector;
import static com.mineza.policy.ai_routing.configuration.RoutingConfigurationException.unreachableBand;

import com.mineza.policy.ai_routing.budget.BudgetMeasure;
import com.mineza.policy.ai_routing.budget.BudgetMeasures;
import com.mineza.policy.ai_routing.selector.ModelSelectors;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Validates an {@link AiRoutingPolicyConfiguration} against the selectors and measures registered
 * in the runtime, so a misconfigured policy fails with a clear message naming the offending field.
 *
 * <p>Band <em>order</em> -- not just shape -- is validated:
 * {@link RoutingConfigurationException#boundsNotIncreasing(String, String, String) bounds must increase},
 * so a band that can never match is an error; the last band must cover the top of the
 * measure's range; and the only band that may omit {@code below} is the last, since a
 * catch-all anywhere else leaves the rest
 * {@link RoutingConfigurationException#unreachableBand(String, int) unreachable}.
 */
public final class RoutingConfigurationValidator {

    private RoutingConfigurationValidator() {
        // Utility class - not instantiable.
    }

    /**
     * Validates the configuration, failing fast with a message naming the offending field.
     *
     * @param configuration the parsed configuration
     * @param selectors     selectors available in the runtime
     * @param measures      budget measures available in the runtime
     * @throws RoutingConfigurationException if the configuration is invalid
     */
    public static void validate(AiRoutingPolicyConfiguration configuration, ModelSelectors selectors, BudgetMeasures measures) {
        if (configuration == null) {
            throw noConfiguration();
        }

        // The measure is resolved before the bands are checked, because bound messages and the
        // range check both depend on it.
        if (!measures.contains(configuration.getBudgetMeasure())) {
            throw unknownBudgetMeasure(configuration.getBudgetMeasure(), measures.names());
        }
        BudgetMeasure budgetMeasure = measures.get(configuration.getBudgetMeasure());

        List<RoutingBand> bands = configuration.getBands();
        if (bands.isEmpty()) {
            throw noBands();
        }

        // Band names are checked for uniqueness across all bands. Candidates are checked only
        // within their own band.
        Set<String> names = new HashSet<>();
        // Only bounded bands update this value. A catch-all can only be last, so nothing is
        // compared after it.
        Double previousBound = null;
        for (int i = 0; i < bands.size(); i++) {
            RoutingBand band = bands.get(i);
            String where = "bands[" + i + "]";

            if (band == null) {
                throw emptyBand(where);
            }
            // A missing `below` is the catch-all. It is allowed only on the last band,
            // because everything after it could never match.
            if (band.isTerminal() && i != bands.size() - 1) {
                // For example, 4 bands with the catch-all at bands[1] leave 2 bands unreachable.
                throw unreachableBand(where, bands.size() - 1 - i);
            }
            if (!band.isTerminal()) {
                // Bounds are compared in their authored units. The measure converts them only for
                // the error text.
                previousBound = validateBound(band, where, previousBound, budgetMeasure);
            }

            // Checks run band by band, each in this order, so the first invalid field found is the
            // one reported.
            validateName(band, where, names);
            validateSelector(selectors, band, where);
            validateCandidates(band, where);
        }

        // Without a catch-all band, the last bound must reach the top of the measure's range,
        // or a request beyond it has no route.
        RoutingBand last = bands.getLast();
        // bands is non-empty and every entry was checked for null in the loop, so the last band
        // exists here.
        if (!last.isTerminal() && !reachesTopOfRange(last.getBelow(), budgetMeasure)) {
            // fullRange is shown as authored, e.g. 1000000 rather than 1000000.0.
            throw missingTerminalBand("bands[" + (bands.size() - 1) + "]", authored(budgetMeasure.fullRange()));
        }
    }

    /**
     * Whether a bound covers the top of the measure's range.
     */
    private static boolean reachesTopOfRange(double bound, BudgetMeasure budgetMeasure) {
        // A bound equal to fullRange counts as reaching the top.
        return bound >= budgetMeasure.fullRange();
    }

    /** Renders a whole value without a fractional part, any other value as a plain double. */
    private static String authored(double value) {
        // For example, 1000.0 renders as "1000" and 0.5 renders as "0.5".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /**
     * Checks a bound is finite and positive, and strictly greater than its predecessor - bounds
     * must increase, or the later band can never match.
     *
     * <p>Both bounds shown in the error are converted and formatted by the budget measure.
     */
    private static Double validateBound(RoutingBand band, String where, Double previousBound, BudgetMeasure budgetMeasure) {
        // This is only called for bounded bands, so unboxing below never sees null.
        double bound = band.getBelow();
        // This rejects NaN, both infinities, zero and negative bounds.
        if (!Double.isFinite(bound) || bound <= 0) {
            throw invalidBound(where, bound);
        }
        // An equal bound is rejected too. After a band below 100, a second band below 100 could
        // never match.
        if (previousBound != null && bound <= previousBound) {
            throw boundsNotIncreasing(where,
                    budgetMeasure.format(budgetMeasure.toMeasured(bound)),
                    budgetMeasure.format(budgetMeasure.toMeasured(previousBound)));
        }
        // The returned bound becomes the predecessor for the next bounded band.
        return bound;
    }

    /**
     * Band names are optional, but two bands sharing one would be indistinguishable in logs and
     * analytics. Names are compared trimmed and case-insensitively: {@code "Large"} and
     * {@code "large"} are the same band to an operator reading a log.
     */
    private static void validateName(RoutingBand band, String where, Set<String> seen) {
        String name = band.getName();
        if (name == null || name.isBlank()) {
            return;
        }
        // "Large " and "large" collide. The error reports the trimmed spelling.
        if (!seen.add(name.trim().toLowerCase(Locale.ROOT))) {
            throw duplicateBandName(where, name.trim());
        }
    }

    private static void validateSelector(ModelSelectors selectors, RoutingBand band, String where) {
        String selector = band.getSelector();
        // A blank selector is treated as absent, like null.
        if (selector == null || selector.isBlank()) {
            return; // no band-level selector
        }
        if (!selectors.contains(selector)) {
            throw unknownSelector(where, selector, selectors.names());
        }
    }

    /**
     * Rejects a value with leading or trailing whitespace, which would never match at runtime.
     */
    private static void rejectIfPadded(String value, String at) {
        if (!value.equals(value.trim())) {
            throw paddedValue(at, value);
        }
    }

    private static void validateCandidates(RoutingBand band, String where) {
        // A band with no candidates passes this check.
        List<CandidateModel> candidates = band.getCandidates();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < candidates.size(); i++) {
            CandidateModel candidate = candidates.get(i);
            String at = where + ".candidates[" + i + "]";
            // A null entry is reported as a missing model, at the candidate's position.
            if (candidate == null || candidate.getModel() == null || candidate.getModel().isBlank()) {
                throw missingModel(at);
            }
            rejectIfPadded(candidate.getModel(), at + ".model");
            // The provider is optional. Only a non-null value is checked for padding.
            if (candidate.getProvider() != null) {
                rejectIfPadded(candidate.getProvider(), at + ".provider");
            }
            // A null weight is not checked here.
            if (candidate.getWeight() != null && candidate.getWeight() < 1) {
                throw invalidWeight(at, candidate.ref(), candidate.getWeight());
            }
            // A repeated candidate would waste a failover attempt on a model that just failed.
            if (!seen.add(candidate.ref())) {
                throw duplicateCandidate(at, candidate.ref());
            }
        }
    }

}
