package pl.cysavo.pda.android.shared.helpers;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Values written at chart points with at most one decimal and the unit after a space; a null or
 * empty unit writes the number alone.
 */
public class ChartValueFormatter implements ValueFormatter {
    /**
     * Same pattern as the axis labels, so values and axis read alike: 1234.56 gives "1,234.6" with
     * English symbols.
     */
    private final DecimalFormat format = new DecimalFormat("###,###,##0.#");
    private final String unit;

    public ChartValueFormatter(String unit) {
        this.unit = unit;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        String number = format.format(value);
        return unit == null || unit.isEmpty() ? number : number + " " + unit;
    }
}
