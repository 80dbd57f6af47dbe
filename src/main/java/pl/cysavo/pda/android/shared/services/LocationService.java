/*
 * Bound service that listens to the GPS and network location providers and keeps each one's latest
 * fix. Binding registers both listeners and seeds them from the last known locations. Unbinding
 * unregisters them and drops the callback. getBestLocation prefers a usable GPS fix, then a usable
 * network fix, and otherwise returns null. Each provider listener pushes to the optional callback
 * as fixes arrive.
 */
package pl.cysavo.pda.android.shared.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationService extends Service {

    private static Logger logger = LoggerFactory.getLogger(LocationService.class);

    /**
     * Created lazily in requestUpdates, so it stays null until the first bind; removeUpdates
     * checks for this before unregistering.
     */
    private LocationManager locationManager = null;
    private Handler handler = new Handler();

    /**
     * Index 0 is the GPS listener and index 1 the network listener; requestUpdates, removeUpdates
     * and getBestLocation all rely on this order.
     */
    ProviderListener providers[] = {new ProviderListener(LocationManager.GPS_PROVIDER), new ProviderListener(
            LocationManager.NETWORK_PROVIDER)};

    /**
     * Optional receiver of updates; onUnbind resets it to null.
     */
    private LocationCallback locationCallback = null;

    /**
     * request for location updates for GPS and network providers
     */
    private void requestUpdates() {
        // Network registration is tried first; if it throws, the separate GPS block below still
        // runs.
        try {

            if (locationManager == null)
                locationManager = (LocationManager) getApplicationContext().getSystemService(
                        Context.LOCATION_SERVICE);

            // An update comes at most every 5000 ms and only after a move of at least 5 metres.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5,
                    providers[1]);
            logger.debug("LocationService (network) started");
        } catch (SecurityException e) {
            logger.debug("fail to request location update, ignore", e);
        } catch (IllegalArgumentException e) {
            logger.debug("network provider does not exist, " + e.getMessage());
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5,
                    providers[0]);
            // Last known fixes are loaded only after GPS registration succeeds, so if that call
            // throws, neither provider is seeded.
            providers[0].loadLastKnown(locationManager);
            providers[1].loadLastKnown(locationManager);
            logger.debug("LocationService (gps) started");
        } catch (SecurityException e) {
            logger.debug("fail to request location update, ignore", e);
        } catch (IllegalArgumentException e) {
            logger.debug("gps provider does not exist " + e.getMessage());
        }
    }

    /**
     * Each provider is unregistered in its own try so that one failure does not leave the other
     * registered; nothing is done if updates were never requested.
     */
    private void removeUpdates() {
        if (locationManager != null) {
            for (int i = 0; i < providers.length; i++) {
                try {
                    locationManager.removeUpdates(providers[i]);
                } catch (Exception e) {
                    logger.debug("fail to remove location listners, ignore", e);
                }
            }
        }
        logger.debug("locationThread stopped");
    }

    /**
     * GPS wins whenever it is accurate enough. For example, GPS at 250 m and network at 40 m
     * returns the network fix, while GPS at 30 m returns GPS whatever the network says.
     */
    public Location getBestLocation() {
        if (isAccurate(providers[0].lastLocation, 200))
            return providers[0].lastLocation;

        if (isAccurate(providers[1].lastLocation, 200))
            return providers[1].lastLocation;

        return null;
    }

    /**
     * Location.getAccuracy returns 0 when no accuracy is known, so 0 is rejected; the upper bound
     * is exclusive, so exactly 200 fails too.
     */
    private boolean isAccurate(Location location, float maxAccuracy) {
        return location != null &&
                location.getAccuracy() > 0 &&
                location.getAccuracy() < maxAccuracy;
    }

    /**
     * Every bind requests updates again; the returned LocationBinder declares no members of its
     * own.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        requestUpdates();
        return new LocationBinder();
    }

    /**
     * Stops provider updates and forgets the callback when clients unbind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        removeUpdates();
        locationCallback = null;
        return super.onUnbind(intent);
    }

    /**
     * From onLocationChanged this gets getBestLocation's result, which may be null; from
     * loadLastKnown it gets that provider's raw last known fix, which may also be null.
     */
    public interface LocationCallback {
        void onLocationUpdate(Location bestLocation);
    }

    public class LocationBinder extends Binder {

    }

    /**
     * Holds the latest fix of a single provider and forwards changes to the service callback.
     */
    private class ProviderListener implements LocationListener {

        private String provider;
        private Location lastLocation;

        public ProviderListener(String provider) {
            super();
            this.provider = provider;
            // Starts as an empty Location whose accuracy is 0, so isAccurate rejects it until a
            // real fix arrives.
            this.lastLocation = new Location(provider);
        }

        /**
         * Needs fine or coarse location permission; without either, lastLocation keeps its current
         * value and no callback fires.
         */
        public void loadLastKnown(LocationManager locationManager) {
            boolean hasPermission =
                    ActivityCompat.checkSelfPermission(LocationService.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(LocationService.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (hasPermission) {
                // getLastKnownLocation may return null, which replaces the placeholder object.
                lastLocation = locationManager.getLastKnownLocation(provider);
                if (locationCallback != null)
                    locationCallback.onLocationUpdate(lastLocation);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // Copies into the existing object when one exists, so a reference returned earlier by
            // getBestLocation also sees the new values; after a null it stores the incoming object
            // itself.
            if (lastLocation != null)
                lastLocation.set(location);
            else
                lastLocation = location;

            if (locationCallback != null)
                locationCallback.onLocationUpdate(getBestLocation());
        }

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }

    }
}
