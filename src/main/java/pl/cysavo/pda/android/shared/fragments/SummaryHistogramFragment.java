/*
 * Draws two bar sets, shipment distance and other distance, over one x value per histogram day.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.view.View;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.ThemeAttributes;
import pl.garbevio.m.comboclientmobile.model.ShipmentDistancesRow;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

/**
 * Shipment and other distance per day, in km, from the row's histogram (empty when it has none).
 */
public class SummaryHistogramFragment extends SummaryRowFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_summary_chart;
    }

    @Override
    protected void showRow(View view, SummaryRow row) {
        // A missing histogram becomes an empty list, so the chart is drawn with no days instead of
        // failing.
        ArrayList<ShipmentDistancesRow> days = row.ShipmentDistanceHistogram != null ? row.ShipmentDistanceHistogram : new ArrayList<ShipmentDistancesRow>();
        ArrayList<String> xVals = new ArrayList<>();
        // Row 0 holds the shipment distances and row 1 the other distances, one column per day.
        float[][] values = new float[2][days.size()];
        for (int i = 0; i < days.size(); i++) {
            // Days are labelled day and month only, for example "03.11".
            xVals.add(DateUtils.formatWithPattern(days.get(i).Day, "dd.MM"));
            // Metres are converted to km after the cast, so 8400 m gives 8.4.
            values[0][i] = (float) days.get(i).ShipmentDistanceInMeters / 1000;
            values[1][i] = (float) days.get(i).NonShipmentDistanceInMeters / 1000;
        }
        // The two sets are coloured with the theme accent and primary colours, in the same order
        // as the rows of values.
        showBars(view, R.string.summary_daily_distance, xVals, new int[]{R.string.summary_shipment, R.string.summary_other},
                new int[]{ThemeAttributes.resolveData(getActivity(), R.attr.colorAccent), ThemeAttributes.resolveData(getActivity(), R.attr.colorPrimary)},
                values);
    }
}
