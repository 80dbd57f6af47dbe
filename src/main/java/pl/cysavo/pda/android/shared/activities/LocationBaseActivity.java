/*
 * Base for screens that use GoogleApiClient, mainly for fused location updates. initContent builds
 * the client once when requiresLocation or getExtraApis asks for it, and on Android M and later it
 * requests location permission. onStart connects the client and onStop disconnects it. Updates
 * start once the client connects or permission is granted, using the overridable interval and
 * displacement getters. Each fix is stored and used to update the distance of every
 * ClientDataManager object with a valid position, while onPause removes updates and onResume
 * restarts them on a connected client.
 */
package pl.cysavo.pda.android.shared.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.client.ClientDataManager;
import pl.cysavo.pda.android.shared.data.ClientObjDataExtended;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;

public abstract class LocationBaseActivity extends DataObservingActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private GoogleApiClient googleApiClient;

    private Location lastLocation;

    private boolean locationUpdating = false;

    /**
     * @return true, if this activity has any GoogleApiClient API in use
     */
    private boolean usesGoogleApi() {
        // Extra APIs count only when the list is non-null and non-empty.
        return requiresLocation() || (getExtraApis() != null && getExtraApis().size() > 0);
    }

    /**
     * Does nothing unless the client is connected and both fine and coarse location are granted;
     * the same value is the normal and fastest rate, so with the defaults updates come at most
     * once a minute and only after 100 m of movement.
     */
    private void startLocationUpdates() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
           if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                   && ActivityCompat.checkSelfPermission(this,
                   Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
               locationUpdating = true;
               LocationRequest locationRequest = LocationRequest.create()
                       .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                       .setSmallestDisplacement(getSmallestDisplacement())
                       .setInterval(getUpdateIntervalMs())
                       .setFastestInterval(getUpdateIntervalMs());
               LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
           }
        }
    }

    private void stopLocationUpdates() {
        // Called from onPause only when requiresLocation is true, which is also a condition under
        // which initContent builds the client.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    /**
     * Called when location is ready, override this if you need to observe GPS location
     */
    protected void onLocationReady() { }

    /**
     * @return Last known location or null, if location isn't available
     */
    protected Location getCurrentLocation() {
        // Set only in onLocationChanged, so it stays null until the first fix.
        return lastLocation;
    }

    protected LatLng getCurrentLatLng() {
        // Stays null while no fix has arrived.
        LatLng currentLatLng = null;

        if (lastLocation != null) {
            currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }

        return currentLatLng;
    }

    /**
     * @return Value in milliseconds used for position update
     */
    protected long getUpdateIntervalMs() {
        // 60000 ms is one minute; it is used as both the interval and the fastest interval.
        return 60000;
    }

    /**
     * @return Minimal distance in meters between location updates
     */
    protected long getSmallestDisplacement() {
        return 100;
    }

    /**
     * @return true, if locations updates are active
     */
    protected boolean isLocationUpdating() {
        return locationUpdating;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // The null check builds the client at most once per instance; enableAutoManage also ties
        // its connection to this activity.
        if (googleApiClient == null && usesGoogleApi()) {
            final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .enableAutoManage(this, this);

            if (requiresLocation()) {
                builder.addApi(LocationServices.API);

                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Below Android M no runtime request is made here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Request code 1444 is matched in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                1444);
                    }
                }
            }

            if (getExtraApis() != null) {
                for (Api<? extends Api.ApiOptions.NotRequiredOptions> api : getExtraApis()) {
                    builder.addApi(api);
                }
            }

            googleApiClient = builder.build();
        }
    }

    @Override
    public void onObjectsChanged(ArrayList<ClientObjDataExtended> availableObjs,
                                 ArrayList<ClientObjDataExtended> removedObjs) {
        super.onObjectsChanged(availableObjs, removedObjs);

        // Until the first fix, object distances are not updated here.
        if (lastLocation != null) {
            for (ClientObjDataExtended obj : availableObjs) {
                // Set distance to objects that have valid position
                if (obj.hasValidPosition()) {
                    obj.updateByLocation(lastLocation);
                }
            }
        }
    }

    protected void onApiConnected(Bundle connectionHint) {
        if (requiresLocation()) {
            // Proceeds when either permission is granted: it sets the flag, asks for updates and
            // calls onLocationReady.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationUpdating = true;
                startLocationUpdates();
                onLocationReady();
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Forwarding to onApiConnected lets subclasses override the connect handling.
        onApiConnected(connectionHint);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failure is only logged and shown as a toast; no retry is made here.
        Log.w("Toast", getString(R.string.connection_to_google_api_failed));
        Toast.makeText(this, R.string.connection_to_google_api_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Log.d("LocationObjDataActivity", "current location: " + location.toString());
            lastLocation = location;
            if (ClientDataManager.getInstance().getObjs() != null) {
                // This walks all objects the manager holds, so distances follow each new fix and
                // not only object changes.
                for (ClientObjDataExtended obj : ClientDataManager.getInstance().getObjs()) {
                    if (obj.hasValidPosition()) {
                        obj.updateByLocation(lastLocation);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (requiresLocation()) {
            stopLocationUpdates();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1444 &&
                grantResults.length > 0) {
            // Only the first result is checked, which is fine location in the requested order.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
                onLocationReady();
            } else {
                // Clearing the flag lets isLocationUpdating report that no updates are running.
                locationUpdating = false;
                DialogHelper.showTitledActionDialog(this,
                        R.string.info,
                        R.string.no_permission_to_location,
                        R.string.ok,
                        null);
            }
        }
    }

    @Override
    protected void onResume() {
        if (requiresLocation()) {
            // If the client is not connected yet, onConnected starts the updates instead.
            if (googleApiClient.isConnected()) {
                startLocationUpdates();
            }
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        if (usesGoogleApi()) {
            // Connecting is asynchronous, and results arrive in onConnected or onConnectionFailed.
            googleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (usesGoogleApi()) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * @return true if GoogleApiClient should use location GoogleApi
     */
    protected abstract boolean requiresLocation();

    /**
     * Returns extra GoogleApiClient APIs for usage in inherited sub-classes,
     * to turn this functionality off just return null
     *
     * @return ArrayList of APIs, or null if no API are used
     */
    protected abstract ArrayList<Api<? extends Api.ApiOptions.NotRequiredOptions>> getExtraApis();
}
