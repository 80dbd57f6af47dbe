/*
 * Receives the previous and current event whenever the event pair changes.
 */
package pl.cysavo.pda.android.shared.interfaces;

import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

public interface EventPairListener {
    void onEventPairChanged(ClientSimpleEventData previous, ClientSimpleEventData current);
}
