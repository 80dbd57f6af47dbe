/*
 * Lists objects in the item_reserve_obj layout so the user can pick one. The adapter supplies the
 * layout and creates a ReservableObjViewHolder for each row. Each holder finds its image and two
 * text views once. It then refills them from each ClientObjDataExtended it is bound to. Taps go
 * through the listener passed to the base adapter.
 */
package pl.cysavo.pda.android.alttaxishared.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;

/**
 * Objects that can be reserved for a chosen period: icon, name and extended name per row.
 */
public class ReservableObjAdapter extends RecyclerAdapter<ClientObjDataExtended> {

    /**
     * The activity is passed to the base adapter as its context.
     */
    public ReservableObjAdapter(Activity activity, ArrayList<ClientObjDataExtended> items, ItemListener<ClientObjDataExtended> listener) {
        super(activity, items, false, listener);
    }

    @Override
    protected UpdatableViewHolder<ClientObjDataExtended> newViewHolder(Context context, View itemView, ItemListener<ClientObjDataExtended> itemListener, int viewType) {
        return new ReservableObjViewHolder(context, itemView, itemListener);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_reserve_obj;
    }

    public static class ReservableObjViewHolder extends UpdatableViewHolder<ClientObjDataExtended> {
        private final ImageView imageView;
        private final TextView nameText;
        private final TextView extNameText;

        public ReservableObjViewHolder(Context context, View itemView, ItemListener listener) {
            super(context, itemView, false, 0, listener);
            imageView = (ImageView) itemView.findViewById(R.id.reserve_obj_image);
            nameText = (TextView) itemView.findViewById(R.id.reserve_obj_name);
            extNameText = (TextView) itemView.findViewById(R.id.reserve_obj_ext_name);
        }

        @Override
        protected void bindItem(ClientObjDataExtended item) {
            // The icon comes from the object's own choice of list image, so different object kinds
            // can show different pictures.
            imageView.setImageResource(item.getListImageResourceId());
            nameText.setText(item.getName());
            extNameText.setText(item.ObjExtName);
            // The extended name line is hidden when it is null or empty. For example, "" gives
            // GONE and "Van" gives VISIBLE.
            extNameText.setVisibility(item.ObjExtName != null && item.ObjExtName.length() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public View getContentView() {
            // The whole row is the content view, because this list has no undo row to swap in.
            return itemView;
        }

        @Override
        public View getTransitionView() {
            return null;
        }

        @Override
        public UndoBehavior getUndoBehavior() {
            // Objects offered for reservation cannot be removed from this list.
            return UndoBehavior.NoUndo;
        }

        @Override
        protected String getTransitionName(ClientObjDataExtended item) {
            // The transition name is keyed by ObjId, so each object keeps the same name wherever
            // its row appears.
            return "RESERVABLE_OBJ_" + item.ObjId;
        }
    }
}
