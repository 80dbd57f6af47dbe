/*
 * Shows summary rows of distance, driving time and, for fuel vehicles, average consumption and
 * fuel fillings. The deprecated holder looks up its text views once and bindItem fills them from a
 * SummaryRow, toggling the fuel views as a group on the row's object data. The adapter creates
 * holders with undo off and uses one layout for every view type.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import pl.cysavo.pda.android.shared.AppResources.IdRes;
import pl.cysavo.pda.android.shared.AppResources.LayoutRes;
import pl.cysavo.pda.android.shared.AppResources.StringRes;
import pl.cysavo.pda.android.shared.helpers.DecimalFormats;
import pl.cysavo.pda.android.shared.helpers.TimeUtils;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

public class SummaryAdapter extends RecyclerAdapter<SummaryRow> {

    @Deprecated
    public static class SummaryViewHolder extends UpdatableViewHolder<SummaryRow> {
        private TextView fuelHeader;
        private TextView distanceView;
        private TextView drivingTimeView;
        private TextView avgFuelHeader;
        private TextView avgFuelView;
        private TextView fuelFillingsHeader;
        private TextView fuelFillingsView;
        private TextView shortDistanceView;

        /**
         * enableLongClickEvent and editDeleteButtonTag are not passed on or stored here.
         */
        public SummaryViewHolder(Context context, View itemView, boolean enableUndo, long clickDelayMilis, boolean enableLongClickEvent,
                                 String editDeleteButtonTag, ItemListener<SummaryRow> listener) {
            super(context, itemView, enableUndo, clickDelayMilis, listener);
            fuelHeader = (TextView) itemView.findViewById(IdRes.summary_fuel_header);
            distanceView = (TextView) itemView.findViewById(IdRes.summary_distance);
            drivingTimeView = (TextView) itemView.findViewById(IdRes.summary_driving_time);
            avgFuelHeader = (TextView) itemView.findViewById(IdRes.summary_avg_fuel_consumption_header);
            avgFuelView = (TextView) itemView.findViewById(IdRes.summary_avg_fuel_consumption);
            fuelFillingsHeader = (TextView) itemView.findViewById(IdRes.summary_fuel_fillings_header);
            fuelFillingsView = (TextView) itemView.findViewById(IdRes.summary_fuel_fillings);
            shortDistanceView = (TextView) itemView.findViewById(IdRes.distanceTooShortTextView);
        }

        /**
         * Neither a transition view nor a content view is offered, and getTransitionName also
         * returns null, so these rows take part in no shared-element transition.
         */
        @Override
        public View getTransitionView() {
            return null;
        }

        @Override
        public View getContentView() {
            return null;
        }

        @Override
        public UndoBehavior getUndoBehavior() {
            return UndoBehavior.NoUndo;
        }
        @Override
        protected void bindItem(SummaryRow row) {
            if (row != null) {
                distanceView.setText(DecimalFormats.shortFormat.format(row.Distance) + " " + context.getString(StringRes.km));
                // The working time's total milliseconds are truncated to a long before formatting.
                drivingTimeView.setText(TimeUtils.formatDuration((long) row.getWorkingTime().TotalMilliseconds, false));
                // Every fuel-related view is shown or hidden together, so a reused holder never
                // mixes the two states.
                if (row.clientObjData.IsFuelVehicle) {
                    fuelHeader.setVisibility(View.VISIBLE);
                    avgFuelHeader.setVisibility(View.VISIBLE);
                    avgFuelView.setVisibility(View.VISIBLE);
                    fuelFillingsHeader.setVisibility(View.VISIBLE);
                    fuelFillingsView.setVisibility(View.VISIBLE);
                    // A non-positive average shows "---" together with the distance-too-short
                    // notice; a positive one, e.g. 8.4, shows the formatted value with its per-100
                    // km unit and hides the notice.
                    avgFuelView.setText(row.AvgFuel > 0 ? DecimalFormats.shortFormat.format(row.AvgFuel) + " " + context.getString(StringRes.liter_per_100km) : "---");
                    shortDistanceView.setVisibility(row.AvgFuel <= 0 ? View.VISIBLE : View.GONE);
                    // Fillings are formatted with the same short decimal format and the litre
                    // unit.
                    fuelFillingsView.setText(DecimalFormats.shortFormat.format(row.FuelFillings) + " " + context.getString(StringRes.liter));
                } else {
                    fuelHeader.setVisibility(View.GONE);
                    avgFuelHeader.setVisibility(View.GONE);
                    avgFuelView.setVisibility(View.GONE);
                    fuelFillingsHeader.setVisibility(View.GONE);
                    fuelFillingsView.setVisibility(View.GONE);
                    shortDistanceView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected String getTransitionName(SummaryRow item) {
            return null;
        }
    }

    @Override
    protected UpdatableViewHolder<SummaryRow> newViewHolder(Context context, View view, ItemListener<SummaryRow> listener, int viewType) {
        // Undo off, click delay 200, no long-click event and no edit/delete tag.
        return new SummaryViewHolder(context, view, false, 200, false, null, listener);
    }

    @Override
    protected int getLayoutId(int viewType) {
        // One layout for every viewType.
        return LayoutRes.summary_layout;
    }

    /**
     * Protected, so instances come only from subclasses or classes in this package.
     */
    protected SummaryAdapter() {
        super(null, null, false, null);
    }
}
