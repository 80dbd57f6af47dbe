// Stand-in for the Google Maps Android API (served only as AndroidX builds): keeps what the app sets so its logic runs.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Object> map;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float zIndex;
    private boolean visible;
    private boolean infoWindowShown;

    /** A marker drawn from the options, kept in the map's collection until removed. */
    public Marker(MarkerOptions options, Collection<Object> map) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
        zIndex = options.zIndex;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The info window shows the title; a marker without one has none. */
    public void showInfoWindow() {
        infoWindowShown = title != null && map.contains(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }
}
