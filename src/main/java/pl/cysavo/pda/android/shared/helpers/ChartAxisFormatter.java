package pl.cysavo.pda.android.shared.helpers;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Value axis labels with at most one decimal and the unit after a space, e.g. "12.5 km/h"; a null
 * or empty unit writes the number alone.
 */
public class ChartAxisFormatter implements YAxisValueFormatter {
    /**
     * Grouping separators and at most one decimal: 1234.56 gives "1,234.6" with English symbols.
     * Separators follow the default locale.
     */
    private final DecimalFormat format = new DecimalFormat("###,###,##0.#");
    private final String unit;

    public ChartAxisFormatter(String unit) {
        this.unit = unit;
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        String number = format.format(value);
        return unit == null || unit.isEmpty() ? number : number + " " + unit;
    }
}
