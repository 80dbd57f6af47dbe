/*
 * Shows a day's reservations in the item_reserve_reservation layout. Each row shows a time range,
 * an object name and an optional start location. The adapter holds a map of objects by id, and
 * each holder reads that map when it binds to turn a reservation's ObjId into a name. Rows use the
 * standard undo behaviour, which works on the inner content view rather than on the whole row.
 */
package pl.cysavo.pda.android.alttaxishared.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.data.ReservationData;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.helpers.DateUtils;

/**
 * Reservations of one day (ReservationDayView): period, object and start location per row. A
 * removal scheduled by the host shows the standard undo row; the listener's onItemRemoved then
 * gets the reservation to remove on the server.
 */
public class ReservationAdapter extends RecyclerAdapter<ReservationData> {
    /**
     * The map may be null. In that case every row falls back to showing the reservation's object
     * type.
     */
    private final HashMap<Integer, ClientObjDataExtended> objectList;

    /**
     * objectList maps ObjId to the object whose name is shown; a missing entry shows the type.
     */
    public ReservationAdapter(Context context, List<ReservationData> items, HashMap<Integer, ClientObjDataExtended> objectList, ItemListener listener) {
        super(context, items, false, listener);
        this.objectList = objectList;
    }

    @Override
    protected UpdatableViewHolder<ReservationData> newViewHolder(Context context, View itemView, ItemListener<ReservationData> itemListener, int viewType) {
        return new ReservationViewHolder(context, itemView, itemListener);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_reserve_reservation;
    }

    /**
     * Not static, so the holder can read objectList from the adapter that created it.
     */
    public class ReservationViewHolder extends UpdatableViewHolder<ReservationData> {
        private final View contentView;
        private final TextView timeText;
        private final TextView objText;
        private final TextView locationText;

        public ReservationViewHolder(Context context, View itemView, ItemListener listener) {
            super(context, itemView, false, 0, listener);
            contentView = itemView.findViewById(R.id.reserve_reservation_content);
            timeText = (TextView) itemView.findViewById(R.id.reserve_reservation_time);
            objText = (TextView) itemView.findViewById(R.id.reserve_reservation_obj);
            locationText = (TextView) itemView.findViewById(R.id.reserve_reservation_location);
        }

        @Override
        protected void bindItem(ReservationData item) {
            // Reset on every bind, since a reused holder may carry the visibility set for an
            // earlier item.
            contentView.setVisibility(View.VISIBLE);
            // The range ends at the logical stop time rather than at a raw stop field.
            timeText.setText(DateUtils.formatRange(item.StartTime, item.getLogicalStopTime()));
            // ObjId is boxed to look it up in the map. A null map or a missing key both leave obj
            // null.
            ClientObjDataExtended obj = objectList != null ? objectList.get(item.ObjId) : null;
            // For example, ObjId 7 with no entry in the map shows the reservation's ObjType text
            // instead of a name.
            objText.setText(obj != null ? obj.getName() : item.ObjType);
            locationText.setText(item.StartLocation);
            // The location line is hidden when it is null or empty.
            locationText.setVisibility(item.StartLocation != null && item.StartLocation.length() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public View getContentView() {
            // Returns the inner content view rather than itemView. This keeps what is visible
            // apart from the rest of the row layout, which the undo row needs.
            return contentView;
        }

        @Override
        public View getTransitionView() {
            return null;
        }

        @Override
        public UndoBehavior getUndoBehavior() {
            // The standard undo row is shown, so a removal can be taken back before the listener's
            // onItemRemoved gets the reservation.
            return UndoBehavior.Standard;
        }

        @Override
        protected String getTransitionName(ReservationData item) {
            return "RESERVATION_" + item.ShipmentId;
        }
    }
}
