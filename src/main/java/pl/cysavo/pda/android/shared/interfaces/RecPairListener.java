/*
 * Receives the previous and current rec whenever the rec pair changes.
 */
package pl.cysavo.pda.android.shared.interfaces;

import pl.garbevio.m.comboclientmobile.model.ClientRecData;

public interface RecPairListener {
    void onRecPairChanged(ClientRecData previous, ClientRecData current);
}
