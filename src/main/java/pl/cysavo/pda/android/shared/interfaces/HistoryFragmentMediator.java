/*
 * Contract for the object that feeds a history screen. It loads history for a date range as a day
 * summary paired with extended data. It binds recs, events and tracks into list view holders. It
 * keeps add and remove registrations for five listener kinds: range, event, rec, track and view
 * mode. The ViewMode enum picks one of four presentations.
 */
package pl.cysavo.pda.android.shared.interfaces;

import java.util.Date;

import pl.cysavo.pda.android.shared.adapters.RecyclerAdapter;
import pl.cysavo.pda.android.shared.adapters.TrackAdapter2;
import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;
import pl.garbevio.m.comboclientmobile.model.Pair;

public interface HistoryFragmentMediator {

    /**
     * Both halves of the returned Pair cover the same range, and they match the two display calls
     * on HistoryRangeListener.
     */
    Pair<HistoryDayData, HistoryExtendedData> loadHistory(Date dateFrom, Date dateTo);
    ClientSimpleEventData getCurrentEvent();
    void bindRecItem(ClientRecData rec, RecyclerAdapter.UpdatableViewHolder target);
    void bindEventItem(ClientSimpleEventData event, RecyclerAdapter.UpdatableViewHolder target);
    void bindTrackItem(ClientTrackDataExtended track, final TrackAdapter2.TrackViewHolder target);
    void unbindTrackItem(ClientTrackDataExtended track, TrackAdapter2.TrackViewHolder target);

    /**
     * Each add below has a matching remove, so a listener should be removed with the same instance
     * it was added with.
     */
    void addHistoryRangeListener(HistoryRangeListener historyPairListener);
    void addEventPairListener(EventPairListener eventListChangedListener);
    void addRecPairListener(RecPairListener recListChangedListener);
    void addTrackPairListener(TrackPairListener trackListChangedListener);
    void addViewModeListener(ViewModeListener viewModeListener);

    void removeHistoryRangeListener(HistoryRangeListener historyPairListener);
    void removeEventPairListener(EventPairListener eventListChangedListener);
    void removeRecPairListener(RecPairListener recListChangedListener);
    void removeTrackPairListener(TrackPairListener trackListChangedListener);
    void removeViewModeListener(ViewModeListener viewModeListener);

    void refreshTrackItem(ClientTrackDataExtended newValue, TrackAdapter2.TrackViewHolder holder);
    /**
     * Collapsing hands back a track and expanding hands back a rec, so callers must expect a
     * different item type from each.
     */
    ClientTrackDataExtended onListCollapsed();
    ClientRecData onListExpanded();
    HistoryFragmentMediator.ViewMode getViewMode();

    enum ViewMode {
        Day,
        Trace,
        Event,
        Rec
    }
}
