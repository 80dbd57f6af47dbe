/*
 * Plugs the driving style layout and a DrivingStyleViewHolder into SingleItemFragment so that it
 * shows a single DrivingStyleData item.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;
import android.view.View;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.DrivingStyleAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.data.DrivingStyleData;

public class DrivingStyleDetailsFragment extends SingleItemFragment<DrivingStyleData> {

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.driving_style_layout_new;
    }

    @Override
    protected RecyclerAdapter.UpdatableViewHolder<DrivingStyleData> createViewHolder(Context context, android.support.v4.app.FragmentManager fragmentManager, View itemView, RecyclerAdapter.ItemListener<DrivingStyleData> listener) {
        // The fragment manager is not passed to the holder; the two booleans and 0L are fixed for
        // this screen.
        return new DrivingStyleAdapter.DrivingStyleViewHolder(context, itemView, false, true, 0L, listener);
    }
}
