/*
 * Record details view that follows the record pair chosen elsewhere, registering with the host
 * activity as mediator while attached.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;

import pl.cysavo.pda.android.shared.interfaces.HistoryFragmentMediator;
import pl.cysavo.pda.android.shared.interfaces.RecPairListener;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;

public class HistoryMultiRecDetailsFragment extends TrackRecDetailsFragment implements RecPairListener {
    private HistoryFragmentMediator mediator;

    @Override
    public void onRecPairChanged(ClientRecData oldRec, ClientRecData newRec) {
        // Selects the new record; the old one is ignored.
        select(newRec, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement HistoryFragmentMediator, or the cast throws.
        mediator = (HistoryFragmentMediator) context;
        mediator.addRecPairListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mediator.removeRecPairListener(this);
        mediator = null;
    }
}
