// Stand-in for the Google Maps Android API (served only as AndroidX builds): keeps what the app sets so its logic runs.
package com.google.android.gms.maps.model;

/** A latitude/longitude rectangle; it may cross the 180th meridian (southwest.longitude > northeast.longitude). */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Nothing is checked here, whereas Maps throws IllegalArgumentException when the southwest
        // latitude exceeds the northeast latitude.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude)
            return false;
        if (southwest.longitude <= northeast.longitude)
            return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        return southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!containsLongitude(lng)) {
                // widen towards the side that adds the smaller span
                if (((west - lng) + 360.0) % 360.0 < ((lng - east) + 360.0) % 360.0)
                    west = lng;
                else
                    east = lng;
            }
            return this;
        }

        private boolean containsLongitude(double lng) {
            return west <= east ? (west <= lng && lng <= east) : (west <= lng || lng <= east);
        }

        /** @throws IllegalStateException when no point was included */
        public LatLngBounds build() {
            if (Double.isNaN(west))
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
