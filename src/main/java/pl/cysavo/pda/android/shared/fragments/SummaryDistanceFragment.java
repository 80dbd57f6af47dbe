/*
 * Fills the values layout with three label/value lines: distance in km, driving time and average
 * speed in km/h.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.view.View;

import java.util.Arrays;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.helpers.DecimalFormats;
import pl.cysavo.pda.android.shared.helpers.TimeUtils;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

/**
 * Distance, driving time and average speed of a summary row.
 */
public class SummaryDistanceFragment extends SummaryRowFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_summary_values;
    }

    @Override
    protected void showRow(View view, SummaryRow row) {
        // Labels and values are listed in the same order, so each value sits beside its label. The
        // driving time is cast to long, so any fraction of a millisecond is dropped: 5400000.7 ms
        // is formatted as 5400000 ms.
        showValues(view, R.string.distance,
                Arrays.asList(getString(R.string.distance), getString(R.string.summary_driving_time), getString(R.string.summary_avg_speed)),
                Arrays.asList(DecimalFormats.shortFormat.format(row.Distance) + " " + getString(R.string.km),
                        TimeUtils.formatDuration((long) row.getWorkingTime().TotalMilliseconds, false),
                        DecimalFormats.shortFormat.format(row.AvgSpeed) + " " + getString(R.string.km_per_hour)));
    }
}
