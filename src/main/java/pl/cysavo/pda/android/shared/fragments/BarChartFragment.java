/*
 * Draws history records as one bar series, with one bar per record across all track sections.
 * Styling and the scale switch are handled by ChartFragment.
 */
package pl.cysavo.pda.android.shared.fragments;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.cysavo.pda.android.shared.helpers.ChartValueFormatter;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.TrackSection;

public class BarChartFragment extends ChartFragment {
    @Override
    protected int getLayoutId() {
        return AppResources.LayoutRes.fragment_bar_chart;
    }

    @Override
    public void renderData(HistoryExtendedData trackData, boolean hasTime) {
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<com.github.mikephil.charting.data.BarEntry> yVals = new ArrayList<com.github.mikephil.charting.data.BarEntry>();

        // index runs on across sections instead of restarting, so it is both the bar's x position
        // and, without time, its label minus one. For example, sections of 2 and 3 records give
        // labels 1 to 5 at x 0 to 4.
        int index = 0;

        for (TrackSection section : trackData.getTrackSections()) {
            for (int i = 0; i < section.recs.size(); i++) {
                ClientRecData rec = section.recs.get(i);
                // hasTime mirrors the scale switch: when checked, each bar is labelled with its
                // record time as hours and minutes; when unchecked, with its sequence number.
                xVals.add(hasTime ? DateUtils.formatWithPattern(rec.RecTime, "HH:mm") : Integer.toString(index + 1));
                yVals.add(new com.github.mikephil.charting.data.BarEntry(valueProvider.getValue(rec), index));
                index ++;
            }
        }

        // label and valueProvider are whatever setupChart stored. The bar colour follows the theme
        // accent attribute.
        com.github.mikephil.charting.data.BarDataSet set1 = new com.github.mikephil.charting.data.BarDataSet(yVals, label);
        set1.setBarSpacePercent(35.0F);
        set1.setColor(ThemeAttributes.resolveData(getActivity(), AppResources.AttrRes.colorAccent));
        ArrayList<com.github.mikephil.charting.interfaces.datasets.IBarDataSet> dataSets = new ArrayList<com.github.mikephil.charting.interfaces.datasets.IBarDataSet>();
        dataSets.add(set1);
        com.github.mikephil.charting.data.BarData data = new com.github.mikephil.charting.data.BarData(xVals, dataSets);
        data.setValueFormatter(new ChartValueFormatter(null));
        data.setValueTextSize(9f);
        data.setValueTypeface(typeface);

        // The data is rebuilt on every call, so setData replaces the previous series wholesale and
        // invalidate redraws at once.
        chart.setData(data);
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
