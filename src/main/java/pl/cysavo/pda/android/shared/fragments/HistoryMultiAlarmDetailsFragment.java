/*
 * Alarm list that follows the event pair chosen elsewhere in the history screen, receiving changes
 * through the host activity as mediator. It registers on attach and unregisters on detach.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;

import pl.cysavo.pda.android.shared.interfaces.EventPairListener;
import pl.cysavo.pda.android.shared.interfaces.HistoryFragmentMediator;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

public class HistoryMultiAlarmDetailsFragment extends AlarmListFragment2 implements EventPairListener {
    private HistoryFragmentMediator mediator;
    private boolean optimalRoutesEnabled;

    public void setOptimalRoutesEnabled(boolean optimalRoutesEnabled) {
        this.optimalRoutesEnabled = optimalRoutesEnabled;
    }

    @Override
    public void onEventPairChanged(ClientSimpleEventData oldEvent, ClientSimpleEventData newEvent) {
        // Only the new event matters; the old one is ignored.
        select(newEvent, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement HistoryFragmentMediator, or this cast throws
        // ClassCastException.
        mediator = (HistoryFragmentMediator) context;
        mediator.addEventPairListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters before dropping the reference so the mediator keeps no stale listener.
        mediator.removeEventPairListener(this);
        mediator = null;
    }

}
