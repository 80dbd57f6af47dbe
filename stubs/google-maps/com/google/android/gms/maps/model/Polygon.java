// Stand-in for the Google Maps Android API (served only as AndroidX builds): keeps what the app sets so its logic runs.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polygon {
    private final Collection<Object> map;
    private float zIndex;
    private boolean visible;
    private boolean clickable;

    /** A polygon drawn from the options, kept in the map's collection until removed. */
    public Polygon(PolygonOptions options, Collection<Object> map) {
        this.map = map;
        zIndex = options.zIndex;
        visible = options.visible;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        map.remove(this);
    }
}
