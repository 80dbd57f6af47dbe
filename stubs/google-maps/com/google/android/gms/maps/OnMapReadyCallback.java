// Stand-in for the Google Maps Android API (served only as AndroidX builds): keeps what the app sets so its logic runs.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
