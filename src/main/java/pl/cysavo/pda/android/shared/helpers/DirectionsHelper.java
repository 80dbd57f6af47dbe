/*
 * Fetches a route between two points from the Google Directions web service and hands it back to a
 * caller asynchronously. requestDirectionsAsync starts a RouteTask. Its background step calls
 * fetchRoutes, flattens the first returned route into a RouteRequest, and then passes it to the
 * callback on the UI thread. Every task shares the one GeoApiContext built from the API key in the
 * constructor.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DirectionsHelper extends DirectionsApiHelperBase2 {

    /**
     * Built once per helper and reused by every request made through fetchRoutes.
     */
    private GeoApiContext geoApiContext;

    /**
     * An AsyncTask instance can be executed only once, so requestDirectionsAsync creates a new
     * RouteTask for each request.
     */
    public class RouteTask extends AsyncTask<Void, Void, RouteRequest> {

        private DirectionsHelper.RouteCallback callback;
        private LatLng origin, destination;
        private ArrayList<LatLng> waypoints;
        private boolean waypointsOptimized;
        private TravelMode travelMode;

        public RouteTask(DirectionsHelper.RouteCallback cb, LatLng orig, LatLng dest, ArrayList<LatLng> wp,
                         boolean wpOptimized, TravelMode mode) {
            callback = cb;
            origin = orig;
            destination = dest;
            waypoints = wp;
            waypointsOptimized = wpOptimized;
            travelMode = mode;
        }

        @Override
        protected RouteRequest doInBackground(Void... voids) {
            // fetchRoutes blocks on a network call, which is why it runs here rather than on the
            // UI thread.
            DirectionsRoute[] routes = fetchRoutes(origin, destination, waypoints, waypointsOptimized, travelMode);
            RouteRequest result = new DirectionsHelper.RouteRequest(origin, destination, waypoints,
                    waypointsOptimized, travelMode);

            // A null array means the request failed, and the callback then receives null instead
            // of an empty route.
            if (routes == null) {
                result = null;
            } else {
                // An empty array still yields a RouteRequest, just with no points added and
                // nothing added to the totals.
                if (routes.length > 0) {
                    DirectionsRoute route = routes[0];
                    // Only the first route is used; its overview polyline is decoded into points
                    // and converted from the web-service LatLng type to the Android maps one.
                    List<com.google.maps.model.LatLng> latLngList = route.overviewPolyline.decodePath();
                    for (com.google.maps.model.LatLng mapsLatLng : latLngList) {
                        result.points.add(new LatLng(mapsLatLng.lat, mapsLatLng.lng));
                    }

                    // Totals cover every leg, so with two waypoints the three legs are summed,
                    // e.g. 1200 m + 800 m + 500 m gives 2500 m.
                    for (DirectionsLeg leg : route.legs) {
                        result.distanceMeters += leg.distance.inMeters;
                        result.durationSeconds += leg.duration.inSeconds;
                    }

                    result.duration = routes[0].legs[0].startAddress;
                    result.encodedRoute = routes[0].legs[routes[0].legs.length - 1].endAddress;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(RouteRequest req) {
            // Runs on the UI thread, so the callback may touch views.
            deliverResult(req);
        }

        protected void deliverResult(RouteRequest req) {
            // With a null callback the route is still fetched but then discarded.
            if (null != callback)
                callback.onRouteReady(req);
        }
    }

    public DirectionsHelper(String apiKey) {
        geoApiContext = new GeoApiContext.Builder().apiKey(apiKey).build();
    }

    @Override
    protected void requestDirectionsAsync(LatLng orig, LatLng dest, ArrayList<LatLng> waypoints,
                                          boolean wpOptimized, TravelMode mode, RouteCallback cb) {
        RouteTask task = new RouteTask(cb, orig, dest, waypoints, wpOptimized, mode);
        task.execute();
    }

    protected DirectionsRoute[] fetchRoutes(LatLng orig, LatLng dest, ArrayList<LatLng> waypoints,
                                            boolean wpOptimized, TravelMode mode) {
        // Stays null if building or awaiting the request throws, which the task treats as failure.
        DirectionsRoute[] routes = null;
        try {
            // Language follows the device locale and units are metric; any mode other than Drive
            // is sent as walking.
            DirectionsApiRequest req = DirectionsApi.newRequest(geoApiContext)
                    .origin(new com.google.maps.model.LatLng(orig.latitude, orig.longitude))
                    .destination(new com.google.maps.model.LatLng(dest.latitude, dest.longitude))
                    .language(Locale.getDefault().getLanguage())
                    .units(Unit.METRIC)
                    .mode(mode == TravelMode.Drive ? com.google.maps.model.TravelMode.DRIVING
                            : com.google.maps.model.TravelMode.WALKING);
            // Waypoints are attached only when there is at least one, so a null or empty list
            // gives a direct origin-to-destination request and optimizeWaypoints is never set.
            if (null != waypoints && waypoints.size() > 0) {
                com.google.maps.model.LatLng [] latLngs = new com.google.maps.model.LatLng[waypoints.size()];
                for (int i = 0; i < waypoints.size(); i++) {
                    latLngs[i] = new com.google.maps.model.LatLng(waypoints.get(i).latitude, waypoints.get(i).longitude);
                }
                req.waypoints(latLngs);
                // Waypoint reordering is requested only when the wpOptimized argument asks for it.
                req.optimizeWaypoints(wpOptimized);
            }
            // await performs a synchronous HTTP call, so this method must not run on the main
            // thread.
            DirectionsResult result = req.await();
            routes = result.routes;
        } catch (Exception ex) {
            // Any exception is only logged, and the method then returns null.
            Log.e("GoogleDirectionsApi", ex.toString());
        }
        return routes;
    }
}
