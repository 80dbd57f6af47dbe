/*
 * Inflates a chart layout, styles the chart with the stored unit and typeface, and wires an
 * optional scale switch. The switch state chooses time or sequence labels for the subclass's
 * renderData. switchChecked lives in the fragment, so a recreated view restores the last switch
 * position.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.cysavo.pda.android.shared.helpers.ChartAxisFormatter;
import pl.cysavo.pda.android.shared.helpers.ChartStyler;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;

/**
 * Base for charts drawn from history data. setupChart must be called before the view is created,
 * because styling uses unit and typeface and the first draw uses trackData.
 */
public abstract class ChartFragment extends Fragment {
    protected com.github.mikephil.charting.charts.BarLineChartBase chart;
    protected Switch chartSwitch;

    protected HistoryExtendedData trackData;
    protected String label;
    protected String unit;
    protected Typeface typeface;
    protected ValueProvider valueProvider;
    /**
     * Starts true, so the first render uses record times; only the switch listener changes it.
     */
    private boolean switchChecked = true;

    protected abstract int getLayoutId();
    protected abstract int getCoordinatorId();
    protected abstract int getChartId();
    protected abstract int getSwitchId();

    /**
     * Maps one record to the value plotted for it.
     */
    public interface ValueProvider {
        float getValue(ClientRecData rec);
    }

    public void setupChart(HistoryExtendedData data, String label, String unit, Typeface typeface, ValueProvider valueProvider) {
        this.trackData = data;
        this.label = label;
        this.unit = unit;
        this.typeface = typeface;
        this.valueProvider = valueProvider;
    }

    public abstract void renderData(HistoryExtendedData data, boolean hasTime);

    public String getLabel() {
        return label;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutId(), container, false);
        chart = (com.github.mikephil.charting.charts.BarLineChartBase) view.findViewById(getChartId());
        // Styling runs on every view creation with the unit and typeface that setupChart left,
        // which are null if it was never called.
        ChartStyler.applyChartStyle(chart, null, typeface, new ChartAxisFormatter(unit), false, null);
        chartSwitch = (Switch) view.findViewById(getSwitchId());

        // Without a switch in the layout the initial render is skipped too, so the chart stays
        // empty unless renderData is called elsewhere.
        if (chartSwitch != null) {
            // The checked state is restored before the listener is attached, so restoring it
            // neither re-renders nor shows a snackbar.
            chartSwitch.setChecked(switchChecked);

            if (trackData != null) {
                renderData(trackData, switchChecked);
            }

            chartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle re-renders the stored trackData in the new label mode and shows
                    // a short snackbar in the coordinator layout naming that mode.
                    switchChecked = isChecked;
                    renderData(trackData, isChecked);
                    Snackbar.make(view.findViewById(getCoordinatorId()),
                            isChecked ? AppResources.StringRes.rec_date_was_set : AppResources.StringRes.rec_number_was_set, Snackbar.LENGTH_SHORT).show();
                }
            });
        }

        return view;
    }
}
