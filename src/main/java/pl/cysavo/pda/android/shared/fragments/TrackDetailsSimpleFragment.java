/*
 * Shows a single track in the base track layout through a TrackAdapter2.TrackViewHolder. The
 * holder is built with no child fragment manager and no event listener, all four boolean flags
 * false and the number 0.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;
import android.view.View;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.adapters.TrackAdapter2;
import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;

/**
 * Fragment do sledzenia wybranego obiektu w trybie uproszczonym
 */
public class TrackDetailsSimpleFragment extends SingleItemFragment<ClientTrackDataExtended> {

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.track_layout_base;
    }

    @Override
    protected RecyclerAdapter.UpdatableViewHolder<ClientTrackDataExtended> createViewHolder(Context context, android.support.v4.app.FragmentManager childFragmentManager, View view, RecyclerAdapter.ItemListener<ClientTrackDataExtended> adapterCallback) {
        // The holder is built from getActivity() rather than the context argument, and the
        // childFragmentManager argument is ignored in favor of null.
        return new TrackAdapter2.TrackViewHolder(getActivity(), null, view, false, 0, false, false, false, adapterCallback, null);
    }
}
