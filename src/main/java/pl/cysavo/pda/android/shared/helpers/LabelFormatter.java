package pl.cysavo.pda.android.shared.helpers;

/**
 * Formats a value with DecimalFormats.shortFormat followed by a space and the unit (no unit when
 * it is null or empty). With a range, values outside it either read "---" (hideOutOfRange, for
 * sensor error codes such as -127) or are clamped to the nearer bound.
 */
public class LabelFormatter {

    public static final LabelFormatter defaultFormatter = new LabelFormatter(null);

    private final String unit;
    private final int min;
    private final int max;
    private final boolean hideOutOfRange;

    public LabelFormatter(String unit) {
        // The widest int range. Only values beyond about ±2.1e9 fall outside it and are clamped.
        this(unit, Integer.MIN_VALUE, Integer.MAX_VALUE, false);
    }

    public LabelFormatter(String unit, int min, int max, boolean hideOutOfRange) {
        this.unit = unit;
        this.min = min;
        this.max = max;
        this.hideOutOfRange = hideOutOfRange;
    }

    public String formatValue(float value) {
        // NaN fails both comparisons, so it is neither hidden nor clamped.
        if (value < min || value > max) {
            if (hideOutOfRange) {
                return "---";
            }
            // With min 0 and max 100, 130 prints as 100 and -5 as 0.
            value = Math.max(min, Math.min(max, value));
        }
        String text = DecimalFormats.shortFormat.format(value);
        return unit == null || unit.isEmpty() ? text : text + " " + unit;
    }
}
