package com.mineza.policy.ai_routing.budget;

import java.util.Locale;

/**
 * The scale a measure's source reports in, and how authored values map onto it.
 */
public enum MeasureUnit {
    /** Measured as a 0..1 fraction, authored and displayed on a 0..100 scale. */
    PERCENT(100.0) {
        @Override
        public String format(final double consumption) {
            // Takes the measured fraction, so 0.423 prints as "42.3%". Locale.ROOT keeps the dot
            // as the decimal separator.
            return String.format(Locale.ROOT, "%.1f%%", consumption * 100.0);
        }
    };

    private final double authoredPerMeasured;

    MeasureUnit(final double authoredPerMeasured) {
        this.authoredPerMeasured = authoredPerMeasured;
    }

    /** Converts an authored value into the measured scale. */
    public double toMeasured(final double authored) {
        // For PERCENT, an authored 75 becomes 0.75.
        return authored / authoredPerMeasured;
    }

    public double fullRange() {
        // Expressed in authored units, which is 100 for PERCENT.
        return authoredPerMeasured;
    }

    public abstract String format(double consumption);
}
