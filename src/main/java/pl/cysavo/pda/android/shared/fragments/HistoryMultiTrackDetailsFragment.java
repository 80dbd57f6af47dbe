package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.cysavo.pda.android.shared.interfaces.EventPairListener;
import pl.cysavo.pda.android.shared.interfaces.HistoryFragmentMediator;
import pl.cysavo.pda.android.shared.interfaces.HistoryRangeListener;
import pl.cysavo.pda.android.shared.interfaces.TrackPairListener;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;

/**
 * Track view for a history range: it turns HistoryExtendedData into a flat track list and
 * reselects or refreshes when the shared track or event pair changes. It reaches these notices
 * through the host activity as mediator, registering three listeners on attach and removing them
 * on detach. Its date range is set from outside and read back through getStartDate and getEndDate.
 */
public class HistoryMultiTrackDetailsFragment extends TrackFragment implements HistoryRangeListener, EventPairListener, TrackPairListener {
    private HistoryFragmentMediator mediator;
    private Date startDate;
    private Date endDate;

    // Expanded tracks with sub-tracks are replaced by their sub-tracks.
    private ArrayList<ClientTrackDataExtended> flattenTracks(final HistoryExtendedData historyData) {
        // Example: tracks [A expanded with sub-tracks A1, A2; B collapsed] give [A1, A2, B]. Only
        // one level is flattened, so sub-tracks' own sub-tracks are not expanded.
        ArrayList<ClientTrackDataExtended> items = new ArrayList<>();

        for (ClientTrackDataExtended track : historyData.getTracks()) {
            if (track.isExpanded && track.hasSubTracks()) {
                items.addAll(track.subTracks);
            }
            else {
                items.add(track);
            }
        }

        return items;
    }

    /**
     * Both dates stay null until this is called, and the getters below return them unchanged.
     */
    public void setDateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public void onTrackPairChanged(ClientTrackDataExtended oldTrack, ClientTrackDataExtended newTrack) {
        select(newTrack, true);
    }

    @Override
    public void showHistoryExtended(HistoryExtendedData historyData) {
        setItems(flattenTracks(historyData));
    }

    @Override
    public void onEventPairChanged(ClientSimpleEventData oldEvent, ClientSimpleEventData newEvent) {
        // Only the page shown now is refreshed, and only when one exists.
        if (getCurrentPage() != null) {
            getCurrentPage().refresh();
        }
    }

    @Override
    public void showHistoryDay(HistoryDayData historyDay) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement HistoryFragmentMediator; all three registrations are
        // undone in onDetach.
        mediator = (HistoryFragmentMediator) context;
        mediator.addHistoryRangeListener(this);
        mediator.addTrackPairListener(this);
        mediator.addEventPairListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mediator.removeHistoryRangeListener(this);
        mediator.removeTrackPairListener(this);
        mediator.removeEventPairListener(this);
        mediator = null;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }
}
