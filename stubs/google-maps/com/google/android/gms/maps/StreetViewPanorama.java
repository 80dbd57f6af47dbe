// Stand-in for the Google Maps Android API (served only as AndroidX builds): keeps what the app sets so its logic runs.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/** A Street View panorama with no imagery service behind it: every position reports that no panorama is there. */
public final class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnStreetViewPanoramaChangeListener changeListener;
    private LatLng position;

    StreetViewPanorama() {
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    /** Looks for a panorama within radius meters of the position; the listener gets null: none was found. */
    public void setPosition(LatLng position, int radius) {
        this.position = position;
        // Radius is ignored here; Maps reports the location of a panorama it finds instead of
        // null.
        handler.post(() -> {
            if (changeListener != null)
                changeListener.onStreetViewPanoramaChange(null);
        });
    }
}
