/*
 * Small flat-earth helpers for map geometry. They shift a point by meters in one of four diagonal
 * directions, measure the east/south displacement between points, get a distance through the
 * Android location API, and test whether an area overlaps a box. The offset methods and
 * displacementMeters share one equatorial radius and scale longitude by the cosine of latitude, so
 * they suit only short distances away from the poles.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.location.Location;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import pl.cysavo.pda.android.shared.geo.model.GeoArea;
import pl.cysavo.pda.android.shared.geo.model.GeoBox;

public class GeoUtils {

    /**
     * Moves east by metersLng and south by metersLat; negative inputs move the other way. With R =
     * 6378137 one degree of latitude is about 111319 m, and at latitude 60 the cosine 0.5 doubles
     * the longitude change for the same eastward meters.
     */
    public static LatLng offsetSouthEast(LatLng src, double metersLng, double metersLat) {
        //Position, decimal degrees
        double lat = src.latitude;
        double lon = src.longitude;

        double R = 6378137;
        double dn = metersLat;
        double de = metersLng;

        //Angular offsets in radians
        double dLat = -dn / R;
        double dLng = de / R;

        //OffsetPosition, decimal degrees
        return new LatLng(lat + dLat * (180 / Math.PI), lon + dLng * (180 / Math.PI) / Math.cos(Math.PI / 180 * lat));
    }

    /**
     * Same as offsetSouthEast but with the longitude change negated, so the point moves west.
     */
    public static LatLng offsetSouthWest(LatLng src, double metersLng, double metersLat) {
        //Position, decimal degrees
        double lat = src.latitude;
        double lon = src.longitude;

        double R = 6378137;
        double dn = metersLat;
        double de = metersLng;

        //Angular offsets in radians
        double dLat = -dn / R;
        double dLng = -de / R;

        //OffsetPosition, decimal degrees
        return new LatLng(lat + dLat * (180 / Math.PI), lon + dLng * (180 / Math.PI) / Math.cos(Math.PI / 180 * lat));
    }

    /**
     * Both signs are flipped relative to the south-east case: latitude grows (north) and longitude
     * shrinks (west).
     */
    public static LatLng offsetNorthWest(LatLng src, double metersLng, double metersLat) {
        //Position, decimal degrees
        double lat = src.latitude;
        double lon = src.longitude;

        double R = 6378137;
        double dn = metersLat;
        double de = metersLng;

        //Angular offsets in radians
        double dLat = dn / R;
        double dLng = -de / R;

        //OffsetPosition, decimal degrees
        return new LatLng(lat + dLat * (180 / Math.PI), lon + dLng * (180 / Math.PI) / Math.cos(Math.PI / 180 * lat));
    }

    /**
     * Positive meters increase both coordinates, e.g. 111319 m north from latitude 0 gives about
     * latitude 1.
     */
    public static LatLng offsetNorthEast(LatLng src, double metersLng, double metersLat) {
        //Position, decimal degrees
        double lat = src.latitude;
        double lon = src.longitude;

        double R = 6378137;
        double dn = metersLat;
        double de = metersLng;

        //Angular offsets in radians
        double dLat = dn / R;
        double dLng = de / R;

        //OffsetPosition, decimal degrees
        return new LatLng(lat + dLat * (180 / Math.PI), lon + dLng * (180 / Math.PI) / Math.cos(Math.PI / 180 * lat));
    }

    /**
     * Returns (east meters, south meters) from src to to. The latitude term is src minus to, so a
     * target further north gives a negative second value, matching the south-positive inputs of
     * offsetSouthEast. The cosine uses the target's latitude.
     */
    public static Pair<Double, Double> displacementMeters(LatLng src, LatLng to) {
        // Odleglosc miedzy punktami
        double R = 6378137;
        double dMetersLng = (to.longitude - src.longitude) * Math.PI / 180 * Math.cos(Math.PI / 180 * to.latitude) * R;
        double dMetersLat = (src.latitude - to.latitude) * R * Math.PI / 180;

        return new Pair<>(dMetersLng, dMetersLat);
    }

    /**
     * Only result[0], the distance in meters, is read; the extra slots give the API room for
     * bearings.
     */
    public static double distanceMeters(LatLng loc1, LatLng loc2) {
        float[] result = new float[5];
        Location.distanceBetween(loc1.latitude, loc1.longitude, loc2.latitude, loc2.longitude, result);
        return result[0];
    }

    /**
     * Center offsets are in degrees. The area's half extents come from its corner points and are
     * compared with those offsets plus the box's half width and height. A separation larger than
     * the sum on either axis means no overlap, and an offset within the box's half size on either
     * axis means overlap.
     */
    public static boolean boxesIntersect(GeoArea src, GeoBox box) {
        double offsetX = Math.abs(src.getCenter().longitude - box.getCenter().longitude);
        double offsetY = Math.abs(src.getCenter().latitude - box.getCenter().latitude);
        LatLng ltrb = src.getLtrb();
        LatLng lbrt = src.getLbrt();
        LatLng rect = new LatLng(Math.abs(src.getCenter().latitude - lbrt.latitude),
                                 Math.abs(src.getCenter().longitude - ltrb.longitude));
        double halfBoxWidth = box.getWidth() / 2.0;
        double halfBoxHeight = box.getHeight() / 2.0;
        if (offsetX > (rect.longitude + halfBoxWidth))
            return false;
        if (offsetY > (rect.latitude + halfBoxHeight))
            return false;

        if (offsetX <= halfBoxWidth)
            return true; // overlap point is vertically-aligned with the rectangle
        if (offsetY <= halfBoxHeight)
            return true; // overlap point is horizontally-aligned with the rectangle

        double cornerDist = (offsetX - halfBoxWidth) * (offsetX - halfBoxWidth) +
                           (offsetY - halfBoxHeight) * (offsetY - halfBoxHeight);

        return cornerDist <= (rect.longitude * rect.latitude);
    }
}
