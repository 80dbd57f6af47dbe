/*
 * Receives the previous and current track whenever the track pair changes.
 */
package pl.cysavo.pda.android.shared.interfaces;

import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;

public interface TrackPairListener {
    void onTrackPairChanged(ClientTrackDataExtended previous, ClientTrackDataExtended current);
}
