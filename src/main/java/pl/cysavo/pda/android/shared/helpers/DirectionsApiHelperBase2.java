/*
 * Supplies routes for the DirectionsApiHelperBase flow by asking ClientDataManager, converting
 * between LatLng degrees and the integer millionths-of-a-degree coordinates the route data uses. A
 * loaded route is wrapped in a RouteRequest and handed to the RouteCallback.
 */
package pl.cysavo.pda.android.shared.helpers;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.garbevio.m.comboclientmobile.model.ClientNavigationRoute;
import pl.garbevio.m.comboclientmobile.model.MapPoint;

public class DirectionsApiHelperBase2 extends DirectionsApiHelperBase{

    /**
     * Route points store X as longitude and Y as latitude in millionths of a degree; for example,
     * Y=52229700 becomes latitude 52.2297.
     */
    private ArrayList<LatLng> toLatLngs(ArrayList<MapPoint> mapPoints)
    {
        ArrayList<LatLng> results = new ArrayList<LatLng>();

        for(int i = 0;i<mapPoints.size();i++){
            results.add(new LatLng(mapPoints.get(i).Y/1000000.0, mapPoints.get(i).X/1000000.0));
        }

        return results;
    }

    @Override
    protected void fetchDirections(final LatLng origin, final LatLng destination, final ArrayList<LatLng> wayPoints,final boolean optimized, final TravelMode travelMode, final RouteCallback callback) {

        // Only origin and destination are sent, longitude before latitude, each multiplied by a
        // million and truncated to int. Waypoints, optimization and travel mode only reach the
        // returned RouteRequest.
        ClientDataManager.getInstance().loadRoute((int) (origin.longitude * 1000000), (int) (origin.latitude * 1000000), (int) (destination.longitude * 1000000), (int) (destination.latitude * 1000000), new ClientDataManager.RouteCallback() {
            @Override
            public void onDone() {

            }

            // An error reaches the callback as a null route, as DirectionsHelper reports a failed
            // request.
            @Override
            public void onError(int i, Exception e) {
                if(callback != null){
                    callback.onRouteReady(null);
                }
            }

            @Override
            public void onRouteLoaded(ClientNavigationRoute data) {
                RouteRequest routeRequest = new RouteRequest(origin,destination,wayPoints,optimized,travelMode);
                // Length and travel time are added to whatever the RouteRequest constructor set,
                // and the two address strings go into encodedRoute and duration as assigned here.
                routeRequest.distanceMeters += data.Length.intValue();
                routeRequest.durationSeconds += data.TravelTime;
                routeRequest.encodedRoute = data.StopAddress;
                routeRequest.duration = data.StartAddress;

                // With a null or empty route, points keep the value the constructor gave it.
                if(data.Route != null && data.Route.size()>0){
                    routeRequest.points = toLatLngs(data.Route);
                }

                if(callback != null){
                    callback.onRouteReady(routeRequest);
                }
            }
        });
    }
}
