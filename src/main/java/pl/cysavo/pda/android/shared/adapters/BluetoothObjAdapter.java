/*
 * Lists BluetoothObjData items in a RecyclerAdapter, one bluetooth_obj_layout_list row per item.
 * The adapter creates a BluetoothObjViewHolder for each row with undo disabled and a 200 ms click
 * delay. Each holder looks up its four text views once and, on each bind, writes the object's
 * name, device address, distance in metres and Bluetooth id into them.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.data.BluetoothObjData;

public class BluetoothObjAdapter extends RecyclerAdapter<BluetoothObjData> {

    public static class BluetoothObjViewHolder extends UpdatableViewHolder {
        @Nullable
        protected TextView nameView;

        @Nullable
        protected TextView addressView;

        @Nullable
        protected TextView distanceView;

        @Nullable
        protected TextView bluetoothIdView;

        public BluetoothObjViewHolder(Context ctx, View view, long clickDelayMs,
                                      ItemListener itemListener) {
            super(ctx, view, false, clickDelayMs, itemListener);
            nameView = view.findViewById(R.id.obj_name);
            addressView = view.findViewById(R.id.obj_address);
            distanceView = view.findViewById(R.id.obj_distance);
            bluetoothIdView = view.findViewById(R.id.obj_bluetooth_id);
        }

        @Override
        public UndoBehavior getUndoBehavior() {
            return UndoBehavior.NoUndo;
        }

        @Override
        protected int getUndoMessageId() {
            return -1;
        }

        /**
         * Returns null here; an override also changes the transition name, because
         * getTransitionName returns this value.
         */
        @Nullable
        protected String getSubtitle(BluetoothObjData item) {
            return null;
        }

        @Override
        protected String getTransitionName(Object item) {
            return getSubtitle((BluetoothObjData)item);
        }

        /**
         * A null item leaves the previous texts in place. Distance gets a " m" suffix, e.g. 12 is
         * shown as "12 m".
         */
        protected void bindData(BluetoothObjData item) {
            if (item != null) {
                nameView.setText(item.getObjName());
                addressView.setText(item.getDeviceAddress());
                distanceView.setText(item.getDistance() + " m");
                bluetoothIdView.setText(item.getBluetoothID());
            }
        }

        @Override
        protected void bindItem(Object item) {
            bindData((BluetoothObjData)item);
        }

        /**
         * No transition or content view is provided; both getters return null.
         */
        @Override
        public View getTransitionView() {
            return null;
        }

        @Override
        public View getContentView() {
            return null;
        }
    }

    public BluetoothObjAdapter(android.support.v4.app.FragmentActivity activity, List<BluetoothObjData> data, ItemListener itemListener) {
        super(activity, data, false, itemListener);
    }

    @Override
    protected UpdatableViewHolder<BluetoothObjData> newViewHolder(Context context, View view,
                                                                  ItemListener<BluetoothObjData> itemListener, int viewType) {
        return new BluetoothObjViewHolder(context, view, 200, itemListener);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.bluetooth_obj_layout_list;
    }
}
