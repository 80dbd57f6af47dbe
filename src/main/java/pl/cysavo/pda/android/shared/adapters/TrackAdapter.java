/*
 * Pages extended track data, one TrackExtendedFragment per item from the data source. Both the
 * fragment factory and the instantiation path apply the current event listener and show-actions
 * flag. As a result, a fragment created fresh and one returned again by the pager both get the
 * current values, and changes made through setEnabled or setEventListener take effect the next
 * time a page is instantiated.
 */
package pl.cysavo.pda.android.shared.adapters;

import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;
import pl.cysavo.pda.android.shared.fragments.SingleItemFragment;
import pl.cysavo.pda.android.shared.fragments.TrackExtendedFragment;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

public class TrackAdapter extends ItemPagerAdapter<ClientTrackDataExtended> {
    private RecyclerAdapter.ItemListener<ClientSimpleEventData> eventListener;
    private boolean enabled = true;

    public TrackAdapter(FragmentManager fragmentManager, DataSource<ClientTrackDataExtended> dataSource, boolean enabled, RecyclerAdapter.ItemListener<ClientSimpleEventData> eventListener) {
        super(fragmentManager, dataSource);
        setEventListener(eventListener);
        setEnabled(enabled);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Routed through instantiateFragment so listener and flag are reapplied on every
        // instantiation.
        return instantiateFragment(container, position);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public SingleItemFragment<ClientTrackDataExtended> instantiateFragment(ViewGroup container, int position) {
        // The cast expects every fragment this pager yields to be a TrackExtendedFragment, which
        // is what createFragment builds.
        TrackExtendedFragment fragment = (TrackExtendedFragment) super.instantiateFragment(container, position);
        fragment.setEventCallback(eventListener);
        fragment.setShowActions(enabled);
        return fragment;
    }

    public void setEventListener(RecyclerAdapter.ItemListener<ClientSimpleEventData> listener) {
        eventListener = listener;
    }

    @Override
    public SingleItemFragment<ClientTrackDataExtended> createFragment() {
        // New fragments get the listener and flag at creation, before instantiateFragment sets
        // them again.
        TrackExtendedFragment fragment = new TrackExtendedFragment();
        fragment.setEventCallback(eventListener);
        fragment.setShowActions(enabled);

        return fragment;
    }
}
