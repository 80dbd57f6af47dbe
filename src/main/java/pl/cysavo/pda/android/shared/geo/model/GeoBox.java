/*
 * Holds a box given by two corner points and derives its center, its spans in degrees and, through
 * GeoUtils.displacementMeters, a distance and bearing from start to end.
 */
package pl.cysavo.pda.android.shared.geo.model;

import com.google.android.gms.maps.model.LatLng;

import pl.cysavo.pda.android.shared.helpers.GeoUtils;

public class GeoBox {

    private LatLng midpoint;
    private LatLng start, end;

    public GeoBox(LatLng start, LatLng end) {
        // The center is the plain average of the corners' degrees, computed once here; the other
        // getters recompute from start and end on each call.
        this.midpoint = new LatLng((start.latitude + end.latitude) / 2.0, (start.longitude + end.longitude) / 2.0);
        this.start = start;
        this.end = end;
    }

    public LatLng getCenter() {
        return midpoint;
    }

    /** Width and height in degrees of longitude and latitude, as GeoUtils.boxesIntersect compares them. */
    public double getWidth() {
        return Math.abs(end.longitude - start.longitude);
    }

    public double getHeight() {
        return Math.abs(end.latitude - start.latitude);
    }

    public double getDistance() {
        return GeoUtils.displacementMeters(start, end).first;
    }

    public double getBearing() {
        return GeoUtils.displacementMeters(start, end).second;
    }
}
