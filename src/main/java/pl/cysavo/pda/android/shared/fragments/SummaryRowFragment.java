/*
 * Gives the summary part fragments a shared way to get and show a SummaryRow. The fragment stores
 * the row and draws it when the view exists. setSummaryRow may come before or after the view is
 * created. If it comes before, onViewCreated draws the stored row later. Subclasses only name
 * their layout and turn the row into values or bars through the two protected helpers.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

import pl.cysavo.pda.android.shared.R;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

/**
 * Base of the summary parts: keeps the last row and shows it once the view exists, either as
 * label/value lines (fragment_summary_values) or as a bar chart (fragment_summary_chart).
 */
public abstract class SummaryRowFragment extends Fragment {
    /**
     * Kept so that a row set before onCreateView is still shown once the view is created.
     */
    private SummaryRow row;

    protected abstract int getLayoutId();

    /** Called with a non-null row and an existing view. */
    protected abstract void showRow(View view, SummaryRow row);

    /**
     * A null row is stored, but the view is not redrawn, so the last values shown stay in place.
     */
    public void setSummaryRow(SummaryRow row) {
        this.row = row;
        if (row != null && getView() != null) {
            showRow(getView(), row);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies whatever row was set before the view existed. If none was set, the null check in
        // setSummaryRow skips drawing.
        setSummaryRow(row);
    }

    /**
     * Labels and values are each joined with newlines into one text view. Line i of each must
     * match, so both lists need the same length and order.
     */
    protected void showValues(View view, int titleRes, List<String> labels, List<String> values) {
        ((TextView) view.findViewById(R.id.summary_title)).setText(titleRes);
        ((TextView) view.findViewById(R.id.summary_labels)).setText(TextUtils.join("\n", labels));
        ((TextView) view.findViewById(R.id.summary_values)).setText(TextUtils.join("\n", values));
    }

    /** One bar set per entry of values; values[set][x] is drawn at xVals[x]. */
    protected void showBars(View view, int titleRes, List<String> xVals, int[] labelRes, int[] colors, float[][] values) {
        ((TextView) view.findViewById(R.id.summary_title)).setText(titleRes);
        // Expects labelRes and colors to have at least as many entries as values has sets.
        ArrayList<IBarDataSet> sets = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            ArrayList<BarEntry> entries = new ArrayList<>();
            for (int x = 0; x < values[i].length; x++) {
                // Each bar's x position is its index in the set. The value at values[i][x] is
                // drawn above xVals[x], so every set should be no longer than xVals.
                entries.add(new BarEntry(values[i][x], x));
            }
            BarDataSet set = new BarDataSet(entries, getString(labelRes[i]));
            set.setColor(colors[i]);
            sets.add(set);
        }
        BarChart chart = (BarChart) view.findViewById(R.id.summary_chart);
        // An empty description removes the chart's default description text.
        chart.setDescription("");
        // All sets share the same x labels, so bars with the same index are grouped together.
        chart.setData(new BarData(xVals, sets));
        // The chart is redrawn at once with the new data.
        chart.invalidate();
    }
}
