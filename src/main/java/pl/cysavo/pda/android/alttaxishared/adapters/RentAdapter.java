/*
 * Binds a list of rent records to rows of item_rent_history. The adapter only picks the layout and
 * creates a RentViewHolder for each row. Each holder looks up its views once and fills them again
 * on every bindItem call. The time, place and parameter views are set from the record on each
 * bind, so a reused row never keeps data from an earlier record.
 */
package pl.cysavo.pda.android.alttaxishared.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.data.RentData;
import pl.cysavo.pda.android.alttaxishared.views.RentParamsView;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.helpers.DateUtils;

/**
 * Rents of one history day: car, hours, start and stop places, and time, distance and cost
 * coloured by payment status.
 */
public class RentAdapter extends RecyclerAdapter<RentData> {

    public RentAdapter(Context context, List<RentData> items, ItemListener<RentData> listener) {
        super(context, items, false, listener);
    }

    @Override
    protected UpdatableViewHolder<RentData> newViewHolder(Context context, View itemView, ItemListener<RentData> itemListener, int viewType) {
        return new RentViewHolder(context, itemView, itemListener);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_rent_history;
    }

    public static class RentViewHolder extends UpdatableViewHolder<RentData> {

        private final TextView objNameText;
        private final TextView timeText;
        private final TextView placesText;
        private final RentParamsView paramsView;

        public RentViewHolder(Context context, View itemView, ItemListener listener) {
            // The views are looked up once here and reused for every item this holder is later
            // bound to.
            super(context, itemView, false, 0, listener);
            objNameText = (TextView) itemView.findViewById(R.id.rent_history_obj_name);
            timeText = (TextView) itemView.findViewById(R.id.rent_history_time);
            placesText = (TextView) itemView.findViewById(R.id.rent_history_places);
            paramsView = (RentParamsView) itemView.findViewById(R.id.rent_history_params_view);
            // Set once per holder, so every rent row shows its time, distance and cost in
            // payment-status colours.
            paramsView.setPaymentColored(true);
        }

        @Override
        protected void bindItem(RentData item) {
            objNameText.setText(item.ObjName);
            // The row shows the final start and stop times, formatted separately and joined with "
            // - ".
            String time = DateUtils.formatTime(item.getFinalStartTime()) + " - " + DateUtils.formatTime(item.getFinalStopTime());
            // A cancelled reservation was never driven, so it is marked instead of showing places.
            timeText.setText(item.isCancelledReservation() && !item.isActiveUsage()
                    ? time + ", " + itemView.getContext().getString(R.string.reservation_cancelled) : time);
            // The text is built even when a location is missing, but the next line hides the row
            // unless both ends are known.
            placesText.setText(item.UsageStartLocation + " - " + item.UsageStopLocation);
            // Visibility is set on every bind, because a reused holder may still carry the
            // visibility set for an earlier rent.
            placesText.setVisibility(item.UsageStartLocation != null && item.UsageStopLocation != null ? View.VISIBLE : View.GONE);
            paramsView.bindData(item, false, true);
        }

        @Override
        public View getContentView() {
            return itemView;
        }

        @Override
        public View getTransitionView() {
            // Returning null means no view in this row is offered as a shared element for
            // transitions.
            return null;
        }

        @Override
        public UndoBehavior getUndoBehavior() {
            // History rows cannot be swiped away, so no undo row is ever shown for them.
            return UndoBehavior.NoUndo;
        }

        @Override
        protected String getTransitionName(RentData item) {
            // The "RENT_" prefix keeps these transition names apart from the "RESERVATION_" and
            // "RESERVABLE_OBJ_" names used by the other adapters, even when the ids are equal.
            return "RENT_" + item.ShipmentId;
        }
    }
}
