/*
 * Shows bases as item_rent_base rows through BaseDataViewHolder. Each row shows the base name, and
 * the address only when it is present. Rows have no shared-element view and no undo.
 */
package pl.cysavo.pda.android.alttaxishared.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.data.BaseData;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;

/**
 * List of bases (rental locations): name and address per row.
 */
public class BaseDataAdapter extends RecyclerAdapter<BaseData> {

    public BaseDataAdapter(Activity activity, ArrayList<BaseData> items, ItemListener<BaseData> listener) {
        super(activity, items, false, listener);
    }

    @Override
    protected UpdatableViewHolder<BaseData> newViewHolder(Context context, View itemView, ItemListener<BaseData> itemListener, int viewType) {
        return new BaseDataViewHolder(context, itemView, itemListener);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_rent_base;
    }

    public static class BaseDataViewHolder extends UpdatableViewHolder<BaseData> {

        private final TextView nameText;
        private final TextView addressText;

        public BaseDataViewHolder(Context context, View itemView, ItemListener listener) {
            super(context, itemView, false, 0, listener);
            nameText = (TextView) itemView.findViewById(R.id.rent_base_name);
            addressText = (TextView) itemView.findViewById(R.id.rent_base_address);
        }

        @Override
        protected void bindItem(BaseData item) {
            // The holders are reused for other rows, so both texts and the visibility are set on
            // every bind.
            nameText.setText(item.Name);
            addressText.setText(item.Address);
            // Only a null address hides the line; an empty string still leaves a visible, blank
            // line.
            addressText.setVisibility(item.Address != null ? View.VISIBLE : View.GONE);
        }

        @Override
        public View getContentView() {
            return itemView;
        }

        @Override
        public View getTransitionView() {
            // Base rows have no view for a shared-element transition.
            return null;
        }

        @Override
        public UndoBehavior getUndoBehavior() {
            return UndoBehavior.NoUndo;
        }

        @Override
        protected String getTransitionName(BaseData item) {
            // Gives each base its own transition name, for example "BASE_12" for Id 12.
            return "BASE_" + item.Id;
        }
    }
}
