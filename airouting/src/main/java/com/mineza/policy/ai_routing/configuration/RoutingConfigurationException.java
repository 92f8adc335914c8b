package com.mineza.policy.ai_routing.configuration;

import com.mineza.policy.ai_routing.AiRoutingErrors;

import lombok.Getter;

/**
 * Thrown for an invalid routing configuration — unknown selector or budget measure, invalid or
 * misordered bounds, no catch-all band, a duplicate band name or candidate, or an invalid candidate.
 *
 * <p>Carries the same fields an error response reports, so a misconfiguration is described
 * identically wherever it surfaces:
 * <ul>
 *   <li>{@link #getKey()} is a stable, machine-matchable code ({@code AI_ROUTING_UNKNOWN_SELECTOR});</li>
 *   <li>{@link #getPointer()} locates the offending field in the configuration
 *       ({@code bands[1].selector}), so the caller knows exactly what to fix.</li>
 * </ul>
 */
@Getter
public class RoutingConfigurationException extends IllegalArgumentException {

    /** Stable, machine-matchable error code, e.g. {@code AI_ROUTING_UNKNOWN_SELECTOR}. */
    private final String key;

    /** Where the offending field sits in the configuration, e.g. {@code bands[1].selector}. */
    private final String pointer;

    /**
     * @param key     stable error code
     * @param pointer location of the offending field
     * @param message what is wrong
     */
    public RoutingConfigurationException(String key, String pointer, String message) {
        // The message embeds both codes, e.g. "[AI_ROUTING_UNKNOWN_SELECTOR] at bands[1].selector:
        // ...", so a log line alone identifies the problem.
        super(format(key, pointer, message));
        // The key and pointer are also kept as fields, so handlers can match on them without
        // parsing the message.
        this.key = key;
        this.pointer = pointer;
    }

    // --- Whole-configuration failures --------------------------------------------------------

    /** Thrown when the policy has no routing configuration at all. */
    public static RoutingConfigurationException noConfiguration() {
        // This shares the AI_ROUTING_NO_BANDS key with noBands(). With a null pointer, the message
        // has no "at" part.
        return new RoutingConfigurationException(
                AiRoutingErrors.NO_BANDS, null, "A routing configuration is required");
    }

    /** Thrown when the configuration declares no bands. */
    public static RoutingConfigurationException noBands() {
        return new RoutingConfigurationException(
                AiRoutingErrors.NO_BANDS, "bands", "At least one routing band is required, and the last one must be the catch-all");
    }

    /**
     * @param measure the budget measure named in the configuration
     * @param known   the registered budget measures
     */
    public static RoutingConfigurationException unknownBudgetMeasure(String measure, Object known) {
        return new RoutingConfigurationException(
                AiRoutingErrors.UNKNOWN_BUDGET_MEASURE,
                "budgetMeasure",
                "'" + measure + "' is not a known budget measure. Known measures: " + known);
    }

    // --- Band shape --------------------------------------------------------------------------

    /**
     * @param where the band's location, e.g. {@code bands[2]}
     */
    public static RoutingConfigurationException emptyBand(String where) {
        return new RoutingConfigurationException(AiRoutingErrors.EMPTY_BAND, where, "Band entry is empty - remove it or fill it in");
    }

    /**
     * @param where      the band's location
     * @param bandsAfter how many bands follow it, and would never match
     */
    public static RoutingConfigurationException unreachableBand(String where, int bandsAfter) {
        // The pointer targets the band's missing 'below', because adding a bound fixes it. For
        // example, a catch-all at bands[1] of 4 reports 2 unreachable bands.
        return new RoutingConfigurationException(
                AiRoutingErrors.UNREACHABLE_BAND,
                where + ".below",
                "This band omits 'below' so it matches everything, which leaves the " + bandsAfter
                        + " band(s) after it unreachable. Only the last band may omit it.");
    }

    /**
     * @param where     the band's location
     * @param fullRange the top of the measure's range, as authored
     */
    public static RoutingConfigurationException missingTerminalBand(String where, String fullRange) {
        // fullRange arrives already rendered as text, so whole values show without a fractional
        // part.
        return new RoutingConfigurationException(
                AiRoutingErrors.MISSING_TERMINAL_BAND,
                where + ".below",
                "The last band must cover the top of the range - omit 'below', or set it to "
                        + fullRange
                        + ". Stopping short leaves a request whose budget measure exceeds "
                        + "every band with no route.");
    }

    // --- Bounds ------------------------------------------------------------------------------

    /**
     * @param where the band's location
     * @param bound the invalid bound, as authored
     */
    public static RoutingConfigurationException invalidBound(String where, double bound) {
        // The raw double is printed, so a non-finite bound shows as NaN or Infinity, and zero
        // shows as 0.0.
        return new RoutingConfigurationException(
                AiRoutingErrors.INVALID_BOUND, where + ".below", "'below' must be a finite value greater than 0, but was " + bound);
    }

    /**
     * @param where       the band's location
     * @param bound       the offending bound, formatted by the budget measure
     * @param coveredUpTo the previous band's bound, formatted the same way
     */
    public static RoutingConfigurationException boundsNotIncreasing(String where, String bound, String coveredUpTo) {
        // Both bounds are strings formatted by the budget measure, so they appear in the measure's
        // unit rather than as raw doubles.
        return new RoutingConfigurationException(
                AiRoutingErrors.BOUNDS_NOT_INCREASING,
                where + ".below",
                "'below' is " + bound + " but the band before it already covers up to " + coveredUpTo
                        + ". Bounds must increase, otherwise this band can never match.");
    }

    // --- Names and selection -----------------------------------------------------------------

    /**
     * @param where the band's location
     * @param name  the duplicated name
     */
    public static RoutingConfigurationException duplicateBandName(String where, String name) {
        // The pointer names the later band. The earlier band with the same name is left as it is.
        return new RoutingConfigurationException(
                AiRoutingErrors.DUPLICATE_BAND_NAME,
                where + ".name",
                "'" + name + "' is already used by an earlier band, so logs and analytics could not tell them apart");
    }

    /**
     * @param where    the band's location
     * @param selector the selector named in the configuration
     * @param known    the registered selector names
     */
    public static RoutingConfigurationException unknownSelector(String where, String selector, Object known) {
        return new RoutingConfigurationException(
                AiRoutingErrors.UNKNOWN_SELECTOR,
                where + ".selector",
                "'" + selector + "' is not a known selection strategy. Known strategies: " + known);
    }

    // --- Candidates --------------------------------------------------------------------------

    /**
     * @param at    the offending value's location
     * @param value the value, as authored
     */
    public static RoutingConfigurationException paddedValue(String at, String value) {
        // Only the model and provider fields are checked for padding. The pointer is that field
        // itself, e.g. bands[0].candidates[2].model.
        return new RoutingConfigurationException(AiRoutingErrors.INVALID_CANDIDATE, at, "'" + value + "' has leading or trailing whitespace and would never match at runtime");
    }

    /**
     * @param at the candidate's location
     */
    public static RoutingConfigurationException missingModel(String at) {
        return new RoutingConfigurationException(AiRoutingErrors.MISSING_MODEL, at + ".model", "A candidate needs a model name");
    }

    /**
     * @param at     the candidate's location
     * @param ref    the candidate's provider/model ref
     * @param weight the weight, as authored
     */
    public static RoutingConfigurationException invalidWeight(String at, String ref, Integer weight) {
        // The validator calls this only for a non-null weight below 1, so the value shown is 0 or
        // negative.
        return new RoutingConfigurationException(
                AiRoutingErrors.INVALID_WEIGHTS,
                at + ".weight",
                "Weight is a relative share and must be 1 or more, but '" + ref + "' declares " + weight);
    }

    /**
     * @param at  the candidate's location
     * @param ref the repeated candidate
     */
    public static RoutingConfigurationException duplicateCandidate(String at, String ref) {
        // The pointer is the whole candidate, not one field, since the repetition is of its
        // complete ref.
        return new RoutingConfigurationException(
                AiRoutingErrors.DUPLICATE_CANDIDATE, at, "'" + ref + "' is listed more than once in this band, which wastes a failover attempt on a model that just failed");
    }

    private static String format(String key, String pointer, String message) {
        // A null or blank pointer drops the location, e.g. "[AI_ROUTING_NO_BANDS] A routing
        // configuration is required".
        return pointer == null || pointer.isBlank() ? "[" + key + "] " + message : "[" + key + "] at " + pointer + ": " + message;
    }
}
