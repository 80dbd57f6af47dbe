/*
 * Displays a single ClientRecData item through the SingleItemFragment base class, providing the
 * extended record layout and a view holder from ClientRecAdapter to bind it.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;
import android.view.View;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.ClientRecAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;

public class ExtendedRecFragment extends SingleItemFragment<ClientRecData> {

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.rec_layout_extended;
    }

    @Override
    protected RecyclerAdapter.UpdatableViewHolder<ClientRecData> createViewHolder(Context context, android.support.v4.app.FragmentManager fragmentManager, View itemView, RecyclerAdapter.ItemListener<ClientRecData> itemListener) {
        // The holder is built on the itemView passed in by the base class, and item events are
        // forwarded to itemListener.
        return new ClientRecAdapter.ClientRecViewHolder(context, itemView, false, 0, itemListener);
    }
}
