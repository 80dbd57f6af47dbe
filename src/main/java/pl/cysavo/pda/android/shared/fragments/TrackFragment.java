/*
 * Pages through tracks in the MultiDetailsFragment pager using a TrackAdapter, and passes it a
 * scroll lock and an event listener. Both settings are kept in fields so an adapter created later
 * receives them, and are also pushed to the existing adapter when set.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.support.v4.widget.NestedScrollView;

import pl.cysavo.pda.android.shared.adapters.ItemPagerAdapter;
import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.adapters.TrackAdapter;
import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;
import pl.cysavo.pda.android.shared.view.LockableScrollView;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

public class TrackFragment extends MultiDetailsFragment<ClientTrackDataExtended> {

    private RecyclerAdapter.ItemListener<ClientSimpleEventData> eventListener;
    /**
     * Kept so createPagerAdapter can hand the latest setting to an adapter built after it was set.
     */
    private boolean scrollingEnabled = true;

    /**
     * Applies to the adapter, if one exists, and to the current page's scroll view.
     */
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
        if (pagerAdapter != null) {
            ((TrackAdapter) pagerAdapter).setEnabled(enabled);
        }
        // Only a LockableScrollView can be locked.
        if (getScrollableView() instanceof LockableScrollView) {
            ((LockableScrollView) getScrollableView()).setScrollingEnabled(enabled);
        }
    }

    @Override
    protected ItemPagerAdapter<ClientTrackDataExtended> createPagerAdapter() {
        // Passes the stored flag and listener, so values set before the adapter existed take
        // effect.
        return new TrackAdapter(getChildFragmentManager(), this, scrollingEnabled, eventListener);
    }

    /**
     * Stored for later adapters and forwarded to the current one.
     */
    public void setEventListener(RecyclerAdapter.ItemListener<ClientSimpleEventData> eventListener) {
        this.eventListener = eventListener;
        if (pagerAdapter != null) {
            ((TrackAdapter) pagerAdapter).setEventListener(eventListener);
        }
    }

    /**
     * The scroll view of the current page, which must be a TrackExtendedFragment; null without a
     * page.
     */
    public NestedScrollView getScrollableView() {
        return getCurrentPage() != null ? ((TrackExtendedFragment) getCurrentPage()).getScrollView() : null;
    }
}
