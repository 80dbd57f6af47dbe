// Stand-in for the Google Maps Android API (served only as AndroidX builds): keeps what the app sets so its logic runs.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<Object> map;
    private boolean visible;

    /** An image overlay drawn from the options, kept in the map's collection until removed. */
    public GroundOverlay(GroundOverlayOptions options, Collection<Object> map) {
        this.map = map;
        visible = options.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
