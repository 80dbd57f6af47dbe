package pl.cysavo.pda.android.shared.geo.math;

/**
 * Low-level geographic math helpers (Mercator projection and trigonometric
 * helpers).
 */
public class GeoMath {

    /**
     * Mercator projection of a latitude.
     */
    static double mercatorY(double lat) {
        // Latitude in radians; the result grows without bound as lat approaches ±π/2.
        return Math.log(Math.tan(lat / 2 + Math.PI / 4));
    }

    // Helper: positive modulus.
    static double positiveModulo(double a, double m) {
        // Java's % keeps the sign of the dividend, so adding m and reducing again gives a
        // non-negative result; e.g. -1 with m = 360 gives 359.
        return ((a % m) + m) % m;
    }

    // Helper: clamp to [lo, hi]. NaN is passed through unchanged.
    static double clamp(double x, double lo, double hi) {
        return x < lo ? lo : (x > hi ? hi : x);
    }

    // Inverse of mercatorY.
    static double inverseMercatorY(double y) {
        return 2 * Math.atan(Math.exp(y)) - Math.PI / 2;
    }

    // Helper: positive when the closest point falls between the segment's endpoints.
    static double normalizedSpread(double a, double b) {
        double ax = Math.sqrt(a * (1.0 - a));
        double bx = Math.sqrt(b * (1.0 - b));
        return (ax + bx - 2.0 * (ax * b + bx * a)) * 2.0;
    }

    // Helper: wrap value into [lower, upper).
    static double wrapIntoRange(double value, double lower, double upper) {
        if (value >= lower && value < upper) {
            return value;
        }
        // Values outside the range are shifted by whole periods; e.g. 4 in [-π, π) gives 4 - 2π ≈
        // -2.28.
        return lower + positiveModulo(value - lower, upper - lower);
    }

    // Helper: haversine of an angle.
    static double haversine(double theta) {
        double sin_half = Math.sin(0.5 * theta);
        return sin_half * sin_half;
    }

    // Helper: haversine of the central angle between two positions, in radians.
    static double haversineAngle(double lat1, double lat2, double lngDelta) {
        return haversine(lat1 - lat2) + haversine(lngDelta) * Math.cos(lat1) * Math.cos(lat2);
    }

    // Helper: sine of the angle whose haversine is given, 2 * sqrt(h * (1 - h)).
    static double chordFactor(double haversine) {
        return 2.0 * Math.sqrt(haversine * (1.0 - haversine));
    }

    // Helper: haversine of the angle whose sine is given.
    static double inverseHaversine(double theta) {
        double h = theta * theta;
        // Same value as (1 - sqrt(1 - s²)) / 2, written so it does not lose precision when s is
        // small.
        return 0.5 * h / (1 + Math.sqrt(1.0 - h));
    }

}
