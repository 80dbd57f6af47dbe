// Stand-in for the Google Maps Android API (served only as AndroidX builds): keeps what the app sets so its logic runs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, applied to a map by GoogleMap.moveCamera or animateCamera. */
public final class CameraUpdate {
    interface Move {
        CameraPosition from(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
