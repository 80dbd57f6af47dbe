/*
 * Fills the values layout with four fuel lines. Each amount is formatted with the short decimal
 * format and followed by its unit.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.view.View;

import java.util.Arrays;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.helpers.DecimalFormats;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

/**
 * Fuel used, average consumption, fillings and drains of a summary row. A zero or negative
 * average (distance too short) is shown as "---".
 */
public class SummaryFuelFragment extends SummaryRowFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_summary_values;
    }

    @Override
    protected void showRow(View view, SummaryRow row) {
        // The leading space separates each number from its unit, for example "12.5 l".
        String liter = " " + getString(R.string.liter);
        // The label and value lists must stay in the same order and have the same length, because
        // they are joined line by line. Only the average uses a different unit, litres per 100 km.
        showValues(view, R.string.fuel,
                Arrays.asList(getString(R.string.summary_fuel_used), getString(R.string.summary_avg_fuel),
                        getString(R.string.summary_fuel_fillings), getString(R.string.summary_fuel_emptings)),
                Arrays.asList(DecimalFormats.shortFormat.format(row.FuelUsed) + liter,
                        row.AvgFuel > 0 ? DecimalFormats.shortFormat.format(row.AvgFuel) + " " + getString(R.string.liter_per_100km) : "---",
                        DecimalFormats.shortFormat.format(row.FuelFillings) + liter,
                        DecimalFormats.shortFormat.format(row.FuelEmptings) + liter));
    }
}
