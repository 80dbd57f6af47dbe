/*
 * Draws the shipment time chart as three bar sets over one x value, each converted from seconds to
 * minutes.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.Arrays;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

/**
 * Actual shipment time, the same without stops, and the optimal time, in minutes.
 */
public class SummaryTimeChartFragment extends SummaryRowFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_summary_chart;
    }

    @Override
    protected void showRow(View view, SummaryRow row) {
        // Actual time, time without stops and optimal time each get one bar, in that order and
        // colour. The cast to float keeps fractions, so 750 s gives 12.5 min. The only x label is
        // the literal "min".
        showBars(view, R.string.summary_shipment_time, Arrays.asList("min"),
                new int[]{R.string.summary_actual, R.string.summary_without_stops, R.string.summary_optimal},
                new int[]{ThemeAttributes.resolveData(getActivity(), R.attr.colorAccent), ThemeAttributes.resolveData(getActivity(), R.attr.colorPrimary),
                        ContextCompat.getColor(getActivity(), R.color.optimal_route_color)},
                new float[][]{{(float) row.ShipmentRealizationTimeInSeconds / 60}, {(float) row.ShipmentRealizationTimeInSecondsWithoutStops / 60},
                        {(float) row.ShipmentRealizationOptimalTimeInSeconds / 60}});
    }
}
