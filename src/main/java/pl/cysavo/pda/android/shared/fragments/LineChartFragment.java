/*
 * Draws history records as a single line chart with one point per record across all track
 * sections, taking each point's value from the inherited value provider and colouring the line
 * with the theme's accent colour.
 */
package pl.cysavo.pda.android.shared.fragments;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.TrackSection;

public class LineChartFragment extends ChartFragment {
    @Override
    protected int getLayoutId() {
        return AppResources.LayoutRes.fragment_line_chart;
    }

    @Override
    public void renderData(HistoryExtendedData data, boolean isCompressed) {
        ArrayList<String> xLabels = new ArrayList<>();
        ArrayList<com.github.mikephil.charting.data.Entry> entries = new ArrayList<>();
        // The x index keeps counting across sections instead of restarting: sections holding 3 and
        // 2 records give indices 0 to 4, and uncompressed labels "1" to "5".
        int index = 0;
        for (TrackSection section : data.getTrackSections()) {
            for (int i = 0; i < section.recs.size(); i++) {
                ClientRecData rec = section.recs.get(i);
                String label = "";
                // Compressed data is labelled with each record's time as hours and minutes,
                // otherwise with the record's 1-based position.
                if (isCompressed) {
                    label = DateUtils.formatWithPattern(rec.RecTime, "HH:mm");
                } else {
                    label = Integer.toString(index + 1);
                }
                xLabels.add(label);
                entries.add(new com.github.mikephil.charting.data.Entry(valueProvider.getValue(rec), index));
                index++;
            }
        }
        // The label passed here is not the loop's local, which is out of scope at this point, but
        // a member inherited from ChartFragment.
        com.github.mikephil.charting.data.LineDataSet dataSet = new com.github.mikephil.charting.data.LineDataSet(entries, label);
        // Circles and value text are switched off so only the line itself, with width 3, is drawn.
        dataSet.setDrawCircles(false);
        dataSet.setLineWidth(3f);
        dataSet.setDrawValues(false);

        dataSet.setColor(ThemeAttributes.resolveData(getActivity(),AppResources.AttrRes.colorAccent));
        ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        com.github.mikephil.charting.data.LineData lineData = new com.github.mikephil.charting.data.LineData(xLabels, dataSets);
        lineData.setValueTypeface(typeface);
        chart.setData(lineData);
        // Forces the chart to redraw with the new data.
        chart.invalidate();
    }

    @Override
    protected int getCoordinatorId() {
        return AppResources.IdRes.chart_coordinator_layout;
    }

    @Override
    protected int getChartId() {
        return AppResources.IdRes.chart;
    }

    @Override
    protected int getSwitchId() {
        return AppResources.IdRes.chart_scale_switch;
    }
}
