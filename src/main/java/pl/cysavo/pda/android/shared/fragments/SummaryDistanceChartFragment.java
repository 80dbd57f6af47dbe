/*
 * Draws the shipment distance chart as two bar sets over one x value, both converted from metres
 * to kilometres.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.Arrays;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

/**
 * Actual against optimal shipment distance, in km.
 */
public class SummaryDistanceChartFragment extends SummaryRowFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_summary_chart;
    }

    @Override
    protected void showRow(View view, SummaryRow row) {
        // The only x label is the "km" unit, and each of the two sets holds a single bar. The cast
        // to float comes before the division, so 12500 m gives 12.5, not 12. Actual distance uses
        // the theme accent colour and optimal distance uses the optimal-route colour.
        showBars(view, R.string.summary_shipment_distance, Arrays.asList(getString(R.string.km)),
                new int[]{R.string.summary_actual, R.string.summary_optimal},
                new int[]{ThemeAttributes.resolveData(getActivity(), R.attr.colorAccent), ContextCompat.getColor(getActivity(), R.color.optimal_route_color)},
                new float[][]{{(float) row.ShipmentRealizationDistanceInMeters / 1000}, {(float) row.ShipmentRealizationOptimalDistanceInMeters / 1000}});
    }
}
