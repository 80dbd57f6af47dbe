package pl.cysavo.pda.android.shared.geo.model;

import com.google.android.gms.maps.model.LatLng;

import pl.cysavo.pda.android.shared.helpers.GeoUtils;

/**
 * The corner points (one radius off the center in longitude for getLtrb, in latitude for getLbrt)
 * are recomputed from center and radius on every call; nothing is cached.
 */
public class GeoArea {

    protected LatLng center;
    protected double radius;

    public GeoArea(LatLng center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public LatLng getLbrt() {
        return GeoUtils.offsetNorthWest(center, 0.0, radius);
    }

    public LatLng getLtrb() {
        return GeoUtils.offsetSouthEast(center, radius, 0.0);
    }
}
