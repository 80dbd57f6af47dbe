package pl.cysavo.pda.android.shared.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.cysavo.pda.android.shared.R;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

/**
 * The whole summary of one row: distance and fuel figures, shipment charts and the daily
 * histogram, each a child fragment declared in fragment_summary_details.
 */
public class SummaryDetailsFragment extends Fragment {
    /**
     * Every id must name a SummaryRowFragment declared in fragment_summary_details, or the cast in
     * showSummary fails.
     */
    private static final int[] PART_IDS = {R.id.summary_details_distance_fragment, R.id.summary_details_fuel_fragment,
            R.id.summary_details_distance_chart_fragment, R.id.summary_details_time_chart_fragment, R.id.summary_details_histogram_fragment};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_summary_details, container, false);
    }

    /**
     * Fuel figures are shown only for fuel vehicles, and the shipment charts only for a positive
     * shipment distance; a null row hides every part.
     */
    public void showSummary(SummaryRow row) {
        for (int id : PART_IDS) {
            // The parts come from the inflated layout, so they exist only after onCreateView has
            // run; showSummary must not be called before that.
            SummaryRowFragment part = (SummaryRowFragment) getChildFragmentManager().findFragmentById(id);
            // A null row is stored too, so a part whose view is created later still shows nothing.
            part.setSummaryRow(row);
            // The checks on row run only when it is non-null; every other part is visible whenever
            // there is a row.
            boolean visible = row != null && (id == R.id.summary_details_fuel_fragment ? row.clientObjData.IsFuelVehicle
                    : id == R.id.summary_details_distance_chart_fragment || id == R.id.summary_details_time_chart_fragment
                    ? row.ShipmentRealizationDistanceInMeters > 0 : true);
            part.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
