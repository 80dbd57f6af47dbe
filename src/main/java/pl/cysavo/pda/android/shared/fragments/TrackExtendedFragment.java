/*
 * Shows a single track in the extended track layout through a TrackAdapter2.TrackViewHolder. The
 * holder receives the child fragment manager, the showActions flag and an event callback. Each
 * setter stores its value for holder creation and, when the inherited viewHolder already exists,
 * also pushes the value to it, so changes made after creation take effect.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.view.View;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.adapters.TrackAdapter2;
import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

public class TrackExtendedFragment extends SingleItemFragment<ClientTrackDataExtended> {
    private boolean showActions = true;
    private RecyclerAdapter.ItemListener<ClientSimpleEventData> eventCallback;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutRes.track_layout_extended;
    }

    @Override
    protected RecyclerAdapter.UpdatableViewHolder<ClientTrackDataExtended> createViewHolder(Context context, android.support.v4.app.FragmentManager childFragmentManager, View view, RecyclerAdapter.ItemListener<ClientTrackDataExtended> adapterCallback) {
        // getChildFragmentManager() is used in place of the childFragmentManager argument. The
        // stored showActions and eventCallback are read at this point.
        return new TrackAdapter2.TrackViewHolder(getActivity(), getChildFragmentManager(), view, false, 0, showActions, false, true, adapterCallback, eventCallback);
    }

    /**
     * The flag is passed to the holder at creation. On a holder that already exists, it is applied
     * through setScrollingEnabled.
     */
    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
        if (viewHolder != null) {
            ((TrackAdapter2.TrackViewHolder) viewHolder).setScrollingEnabled(showActions);
        }
    }

    public void setEventCallback(RecyclerAdapter.ItemListener<ClientSimpleEventData> eventCallback) {
        this.eventCallback = eventCallback;

        if (viewHolder != null) {
            ((TrackAdapter2.TrackViewHolder) viewHolder).setEventListener(eventCallback);
        }
    }

    /**
     * Returns null until the view holder has been created.
     */
    public NestedScrollView getScrollView() {
        return viewHolder != null ? ((TrackAdapter2.TrackViewHolder) viewHolder).getScrollView() : null;
    }
}
