package pl.cysavo.pda.android.shared.helpers;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Route lookup from an origin through optional waypoints to a destination. Subclasses fetch the
 * route and hand a filled RouteRequest to the callback.
 */
public abstract class DirectionsApiHelperBase {

    public enum TravelMode {
        Drive,
        Walk
    }

    public interface RouteCallback {
        void onRouteReady(RouteRequest request);
    }

    /**
     * The request with its result: the route's points, its total length and travel time.
     */
    public static class RouteRequest {
        public final LatLng origin;
        public final LatLng destination;
        public final ArrayList<LatLng> waypoints;
        public final boolean optimized;
        public final TravelMode travelMode;

        /**
         * Starts empty rather than null, so readers can iterate it before any points arrive.
         */
        public ArrayList<LatLng> points = new ArrayList<LatLng>();
        /**
         * Totals over the whole route, including every waypoint.
         */
        public long distanceMeters;
        public long durationSeconds;
        public String encodedRoute;
        public String duration;

        /**
         * The request fields are final. Only the result fields below change once the request
         * exists.
         */
        public RouteRequest(LatLng origin, LatLng destination, ArrayList<LatLng> waypoints, boolean optimized, TravelMode travelMode) {
            this.origin = origin;
            this.destination = destination;
            this.waypoints = waypoints;
            this.optimized = optimized;
            this.travelMode = travelMode;
        }
    }

    /**
     * Implementations must call callback.onRouteReady with the filled request. Nothing in this
     * class calls it for them.
     */
    protected abstract void fetchDirections(LatLng origin, LatLng destination, ArrayList<LatLng> wayPoints, boolean optimized,
                                            TravelMode travelMode, RouteCallback callback);

    /**
     * Without an override the route is fetched by fetchDirections, which reports back itself.
     */
    protected void requestDirectionsAsync(LatLng origin, LatLng destination, ArrayList<LatLng> wayPoints, boolean optimized,
                                          TravelMode travelMode, RouteCallback callback) {
        // Subclasses may override this to run the fetch elsewhere, but they must still report
        // through the same callback.
        fetchDirections(origin, destination, wayPoints, optimized, travelMode, callback);
    }
}
