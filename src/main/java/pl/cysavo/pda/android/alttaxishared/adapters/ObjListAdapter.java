/*
 * Shows car-sharing objects as item_rent_obj rows. bindItem fills the parts that depend only on
 * the object: image, name and range. setDistance and bindActionState update the two changing
 * lines, which fade in only when their text changes. The list's holders fade over 200 ms, while
 * other users of ObjViewHolder choose their own length. ObjLockViewHolder adds a lock icon that
 * follows the lock state.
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
import pl.cysavo.pda.android.shared.data.ObjInputStateData;

/**
 * Car-sharing object list: one row per object with its image, name, range, distance and an action
 * line. The holders are also used on their own by SelectedObjView and RentedObjView.
 */
public class ObjListAdapter extends RecyclerAdapter<ClientObjDataExtended> {

    public ObjListAdapter(Activity activity, ArrayList<ClientObjDataExtended> items, ItemListener<ClientObjDataExtended> listener) {
        super(activity, items, false, listener);
    }

    @Override
    protected UpdatableViewHolder<ClientObjDataExtended> newViewHolder(Context context, View itemView, ItemListener<ClientObjDataExtended> itemListener, int viewType) {
        // 200 is the fade length in milliseconds for the distance and action lines of list rows.
        return new ObjViewHolder(context, itemView, 200, itemListener);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_rent_obj;
    }

    public static class ObjViewHolder extends UpdatableViewHolder<ClientObjDataExtended> {

        /**
         * Passed to ViewPropertyAnimator.setDuration, so it is in milliseconds.
         */
        protected final long animDuration;
        private final ImageView imageView;
        private final TextView nameText;
        private final TextView detailsText;
        private final TextView distanceText;
        protected final TextView actionText;

        public ObjViewHolder(Context context, View itemView, long animDuration, ItemListener listener) {
            super(context, itemView, false, 0, listener);
            this.animDuration = animDuration;
            imageView = (ImageView) itemView.findViewById(R.id.rent_obj_image);
            nameText = (TextView) itemView.findViewById(R.id.rent_obj_name);
            detailsText = (TextView) itemView.findViewById(R.id.rent_obj_details);
            distanceText = (TextView) itemView.findViewById(R.id.rent_obj_distance);
            actionText = (TextView) itemView.findViewById(R.id.rent_obj_action);
        }

        @Override
        protected void bindItem(ClientObjDataExtended item) {
            imageView.setImageResource(item.getListImageResourceId());
            nameText.setText(item.ObjName);
            // Same wording as the rent-started dialog: "Range without refuelling: ~120 km".
            int range = item.RangeWithoutRefuel();
            // A range of zero or less hides the line; the text is still set, so it is correct if a
            // later bind shows the line again.
            detailsText.setVisibility(range > 0 ? View.VISIBLE : View.GONE);
            // Electric objects get the "without charging" wording; all others get "without
            // filling".
            detailsText.setText(context.getString(item.isElectric() ? R.string.range_without_charging : R.string.range_without_filling)
                    + ": ~" + range + " " + context.getString(R.string.km));
        }

        /**
         * A null text hides the line; a new text fades in over animDuration.
         */
        public void setDistance(String text, int textColor) {
            showText(distanceText, text, textColor);
        }

        /**
         * customActionText replaces the default line, which tells whether the locks are open.
         */
        public void bindActionState(ClientObjDataExtended data, ObjInputStateData inputState, String customActionText, int textColor) {
            // Rebinds the row to data first, so the name, image and range always match the object
            // whose lock state is shown.
            bind(data);
            showText(actionText, customActionText != null ? customActionText : getLockText(inputState), textColor);
        }

        protected String getLockText(ObjInputStateData inputState) {
            // A null inputState gives the unknown-state text; otherwise LocksOpen chooses between
            // the open and closed texts.
            return context.getString(inputState == null ? R.string.rent_obj_state_unknown
                    : inputState.LocksOpen ? R.string.rent_obj_locks_open : R.string.rent_obj_locks_closed);
        }

        private void showText(TextView view, String text, int textColor) {
            // A null text hides the view, and setText(null) below clears it too, so a stale value
            // cannot show up when the line becomes visible again.
            view.setVisibility(text != null ? View.VISIBLE : View.GONE);
            // Fades in only when the text changes. Going from "1.2 km" to "1.3 km" fades; setting
            // "1.2 km" again does not, so periodic updates with the same value do not flicker.
            if (text != null && !text.equals(view.getText().toString())) {
                view.setAlpha(0f);
                view.animate().alpha(1f).setDuration(animDuration).start();
            }
            view.setText(text);
            // The colour is applied on every call, even when the text is unchanged, so a change of
            // status colour alone still shows.
            view.setTextColor(textColor);
        }

        @Override
        public View getContentView() {
            return itemView;
        }

        @Override
        public View getTransitionView() {
            // The object image is the shared element, named "OBJ_IMAGE_" plus ObjId, so two
            // objects never share a transition name.
            return imageView;
        }

        @Override
        public UndoBehavior getUndoBehavior() {
            return UndoBehavior.NoUndo;
        }

        @Override
        protected String getTransitionName(ClientObjDataExtended item) {
            return "OBJ_IMAGE_" + item.ObjId;
        }
    }

    /**
     * The rented object's row: the action line always shows the lock state.
     */
    public static class ObjLockViewHolder extends ObjViewHolder {

        public ObjLockViewHolder(Context context, View itemView, long animDuration, ItemListener listener) {
            super(context, itemView, animDuration, listener);
        }

        public void bindLockState(ClientObjDataExtended data, ObjInputStateData inputState, int textColor) {
            bindActionState(data, inputState, null, textColor);
            // The open-lock icon appears only when inputState is present and LocksOpen is true; a
            // null state and closed locks both get the closed icon, drawn left of the text.
            actionText.setCompoundDrawablesWithIntrinsicBounds(inputState != null && inputState.LocksOpen
                    ? R.drawable.ic_lock_open_grey : R.drawable.ic_lock_closed_grey, 0, 0, 0);
        }
    }
}
