/*
 * Checks, on a sphere and in radians, whether a point lies inside a polygon and whether it is
 * within a distance of the polygon's boundary. containsPoint walks the edges, starting with the
 * one from the last vertex to the first. For each edge it asks rayCrosses whether the edge passes
 * at or south of the point, and it flips an inside flag on each crossing. isNearPolygon hands the
 * ring to isNearBoundary, which tests edges with segmentIntersectsCircle when geodesic and by
 * projection in Mercator coordinates otherwise.
 */
package pl.cysavo.pda.android.shared.geo.math;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Polygon containment and boundary proximity checks on the sphere,
 * using spherical ray casting and segment distance checks.
 */
public class GeoPolygon {

    /**
     * Returns the tangent of the latitude, at offset lng, of the great circle through (lat0, 0)
     * and (lat1, lngSpan), with longitudes measured from the edge start; rayCrosses keeps
     * sin(lngSpan) away from zero.
     */
    private static double crossingLatitude(double lat0, double lat1, double lngSpan, double lng) {
        return (Math.tan(lat0) * Math.sin(lngSpan - lng) + Math.tan(lat1) * Math.sin(lng)) / Math.sin(lngSpan);
    }

    /**
     * Returns the sine of the angle at the edge start between the direction to the point and the
     * direction to the edge end, from a normalized cross product; its sign gives the side, and a
     * zero-length direction yields 1.0.
     */
    private static double sideOfPoint(double lat0, double lng0, double lat1, double lng1, double lat, double lng) {
        double cosLat1 = Math.cos(lat1);
        double cosLat = Math.cos(lat);
        double dx0 = lng - lng0;
        double dx1 = lng1 - lng0;
        double dx2 = Math.sin(dx0) * cosLat;
        double dx3 = Math.sin(dx1) * cosLat1;
        double dy2 = Math.sin(lat - lat0) + cosLat * 2.0 * Math.sin(lat0) * GeoMath.haversine(dx0);
        double dy3 = Math.sin(lat1 - lat0) + Math.sin(lat0) * 2.0 * cosLat1 * GeoMath.haversine(dx1);
        double denom = (dx2 * dx2 + dy2 * dy2) * (dx3 * dx3 + dy3 * dy3);
        return denom <= 0.0 ? 1.0 : (dx2 * dy3 - dx3 * dy2) / Math.sqrt(denom);
    }

    private static boolean segmentIntersectsCircle(
            double fromLat,
            double fromLng,
            double toLat,
            double toLng,
            double centerLat,
            double centerLng,
            double radiusHaversine
    ) {
        double fromH = GeoMath.haversineAngle(fromLat, centerLat, fromLng - centerLng);
        double toH = GeoMath.haversineAngle(toLat, centerLat, toLng - centerLng);
        // An endpoint within the radius counts as near.
        if (fromH <= radiusHaversine || toH <= radiusHaversine) {
            return true;
        }
        double dH = GeoMath.haversineAngle(fromLat, toLat, fromLng - toLng);
        // Express the point's distance to the segment's great-circle plane as a haversine.
        double pH = GeoMath.inverseHaversine(
                GeoMath.chordFactor(fromH) * sideOfPoint(fromLat, fromLng, toLat, toLng, centerLat, centerLng)
        );

        if (pH > radiusHaversine) {
            return false;
        }

        // Haversine of the hypotenuse whose legs are the segment and the cross-track distance,
        // from hav c = ha + hb(1 - 2ha); an endpoint farther than that puts the perpendicular foot
        // outside the segment, and both endpoints are already beyond the radius.
        double sameSide = dH + pH * (1.0 - 2.0 * dH);
        if (fromH > sameSide || toH > sameSide) {
            return false;
        }
        if (dH < 0.74) {
            return true;
        }

        // (endpointH - pH) / (1 - 2pH) is the haversine of each endpoint's along-track distance to
        // the foot; normalizedSpread is positive when the foot lies between the endpoints.
        double chordScale = 1.0 - 2.0 * pH;
        double midH = GeoMath.normalizedSpread((fromH - pH) / chordScale, (toH - pH) / chordScale);
        return midH > 0.0;
    }

    /**
     * True when the edge passes at or below the point at the point's longitude, so a ray cast
     * south crosses it; ptDx is the edge's longitude span and ptDeltaLng the point's offset from
     * the edge start.
     */
    private static boolean rayCrosses(
            double ptLat0,
            double ptLat1,
            double ptDx,
            double ptLat,
            double ptDeltaLng,
            boolean geodesic
    ) {
        // The offset must fall in [0, span), or in [span, 0) for westward edges, so a vertex
        // shared by two edges counts once: span 0.2 with offset 0.1 continues, while offset 0.2
        // stops here. A zero span always stops here, so the divisions below never divide by zero.
        if ((ptDeltaLng >= 0.0 && ptDeltaLng >= ptDx) || (ptDeltaLng < 0.0 && ptDeltaLng < ptDx)) {
            return false;
        }
        if (ptLat <= -(Math.PI / 2)) {
            return false;
        }
        // An endpoint at a pole would make tan and mercatorY infinite.
        if (ptLat0 <= -(Math.PI / 2) || ptLat1 <= -(Math.PI / 2)) {
            return false;
        }
        if (ptLat0 >= Math.PI / 2 || ptLat1 >= Math.PI / 2) {
            return false;
        }
        if (ptDx <= -Math.PI) {
            return false;
        }
        // When both endpoints share a hemisphere, the straight-line latitude settles clear cases
        // before the trigonometric test. A point below it in the north means no crossing, and a
        // point at or above it in the south means a crossing.
        double linearLat = (ptLat0 * (ptDx - ptDeltaLng) + ptLat1 * ptDeltaLng) / ptDx;
        if (ptLat0 >= 0.0 && ptLat1 >= 0.0 && ptLat < linearLat) {
            return false;
        }
        if (ptLat0 <= 0.0 && ptLat1 <= 0.0 && ptLat >= linearLat) {
            return true;
        }
        if (ptLat >= Math.PI / 2) {
            return true;
        }

        if (geodesic) {
            return Math.tan(ptLat) >= crossingLatitude(ptLat0, ptLat1, ptDx, ptDeltaLng);
        } else {
            return GeoMath.mercatorY(ptLat) >= interpolateMercatorY(ptLat0, ptLat1, ptDx, ptDeltaLng);
        }
    }

    /**
     * Returns false for an empty list and true for an exact vertex match; otherwise it applies the
     * even-odd rule. The ring closes implicitly because the first edge runs from the last vertex.
     */
    public static boolean containsPoint(LatLng point, List<LatLng> polyCoords, boolean geodesic) {
        int size = polyCoords.size();
        if (size == 0) {
            return false;
        }

        double ptLat = Math.toRadians(point.latitude);
        double ptLng = Math.toRadians(point.longitude);
        LatLng lastCoord = polyCoords.get(size - 1);
        double lat0 = Math.toRadians(lastCoord.latitude);
        double lng0 = Math.toRadians(lastCoord.longitude);
        double maxLng = Math.PI;
        boolean inside = false;
        for (LatLng polyCoord : polyCoords) {
            double dx = GeoMath.wrapIntoRange(ptLng - lng0, -maxLng, maxLng);
            // Each vertex is an edge start once, so every vertex is compared; the wrapped
            // difference treats -180 and 180 as equal.
            if (ptLat == lat0 && dx == 0.0) {
                return true;
            }
            double lat1 = Math.toRadians(polyCoord.latitude);
            double lng1 = Math.toRadians(polyCoord.longitude);
            double ptDeltaLng = GeoMath.wrapIntoRange(lng1 - lng0, -maxLng, maxLng);
            if (rayCrosses(lat0, lat1, ptDeltaLng, ptLat, dx, geodesic)) {
                inside = !inside;
            }
            lng0 = lng1;
            lat0 = lat1;
        }

        return inside;
    }

    public static boolean isNearPolygon(
            LatLng point,
            List<LatLng> polyCoords,
            boolean geodesic,
            double thresholdMeters
    ) {
        // isLinearRing true starts the walk at the last vertex, so the closing edge from the last
        // vertex back to the first is tested.
        return isNearBoundary(point, polyCoords, true, geodesic, thresholdMeters);
    }

    private static boolean isNearBoundary(
            LatLng point,
            List<LatLng> boundary,
            boolean isLinearRing,
            boolean geodesic,
            double thresholdMeters
    ) {
        int size = boundary.size();
        if (size == 0) {
            return false;
        }
        // Converts the threshold to a central angle on a 6371009 m sphere, then to a haversine:
        // 1000 m is about 1.57e-4 rad, with a haversine near 6.16e-9.
        double thresholdHaversine = GeoMath.haversine(thresholdMeters / 6371009.0);
        double ptLat = Math.toRadians(point.latitude);
        double ptLng = Math.toRadians(point.longitude);
        int startIndex = isLinearRing ? size - 1 : 0;
        LatLng lastCoord = boundary.get(startIndex);
        double lat0 = Math.toRadians(lastCoord.latitude);
        double lng0 = Math.toRadians(lastCoord.longitude);
        if (geodesic) {
            for (LatLng vertex : boundary) {
                double lat1 = Math.toRadians(vertex.latitude);
                double lng1 = Math.toRadians(vertex.longitude);
                if (segmentIntersectsCircle(lat0, lng0, lat1, lng1, ptLat, ptLng, thresholdHaversine)) {
                    return true;
                }
                lat0 = lat1;
                lng0 = lng1;
            }
        } else {
            // Edges whose latitude range misses [ptLat - angle, ptLat + angle] are skipped without
            // projection.
            double thresholdAngle = thresholdMeters / 6371009.0;
            double thresholdSpan = thresholdAngle;
            double minLat = ptLat - thresholdSpan;
            double maxLat = ptLat + thresholdSpan;
            double mercatorY0 = GeoMath.mercatorY(lat0);
            double mercatorPt = GeoMath.mercatorY(ptLat);

            for (LatLng vertex : boundary) {
                double lat1 = Math.toRadians(vertex.latitude);
                double mercatorY1 = GeoMath.mercatorY(lat1);
                double lng1 = Math.toRadians(vertex.longitude);
                double maxLatSeg = Math.max(lat0, lat1);
                double minLatSeg = Math.min(lat0, lat1);
                if (maxLatSeg >= minLat && minLatSeg <= maxLat) {
                    double dx = GeoMath.wrapIntoRange(lng1 - lng0, -Math.PI, Math.PI);
                    double baseLng = GeoMath.wrapIntoRange(ptLng - lng0, -Math.PI, Math.PI);
                    // The point is also tried one full turn east and west, so an edge across the
                    // antimeridian is matched against the nearer copy.
                    double[] lngs = new double[]{baseLng, 2 * Math.PI + baseLng, baseLng - 2 * Math.PI};
                    for (double offset : lngs) {
                        double dy = mercatorY1 - mercatorY0;
                        double ptDy = mercatorPt - mercatorY0;
                        double len2 = dx * dx + dy * dy;
                        double t;
                        if (len2 <= 0.0) {
                            t = 0.0;
                        } else {
                            // Projects the point onto the edge in the plane of longitude and
                            // Mercator y, clamped to [0, 1]; a zero-length edge uses its start.
                            t = (offset * dx + ptDy * dy) / len2;
                            t = GeoMath.clamp(t, 0.0, 1.0);
                        }
                        // The nearest planar point is mapped back to latitude and judged by its
                        // true great-circle haversine.
                        double latT = GeoMath.inverseMercatorY(mercatorY0 + t * dy);
                        double deltaLng = offset - t * dx;
                        double d = GeoMath.haversineAngle(ptLat, latT, deltaLng);
                        if (d < thresholdHaversine) {
                            return true;
                        }
                    }
                }
                // The edge start advances even for skipped edges, so the next edge begins at this
                // vertex.
                mercatorY0 = mercatorY1;
                lat0 = lat1;
                lng0 = lng1;
            }
        }

        return false;
    }

    /**
     * Gives the Mercator y of a rhumb-line edge at sampleLng by linear interpolation; rayCrosses
     * has already rejected zero spans.
     */
    private static double interpolateMercatorY(double fromLat, double toLat, double lngDeltaMag, double sampleLng) {
        return (GeoMath.mercatorY(fromLat) * (lngDeltaMag - sampleLng) + GeoMath.mercatorY(toLat) * sampleLng) / lngDeltaMag;
    }
}
