// Stand-in for the Google Maps Android API (served only as AndroidX builds): keeps what the app sets so its logic runs.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** A fragment showing a GoogleMap over a plain View; the map is ready once the view exists and outlives view recreation. */
public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xffe8e4dc);
        if (map == null)
            map = new GoogleMap(view);
        else
            map.setView(view);
        for (OnMapReadyCallback callback : pending)
            getMapAsync(callback);
        pending.clear();
        return view;
    }

    /** Calls back on the main thread once the map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // This stub has no main-thread check, whereas Maps throws when getMapAsync is called off
        // the main thread.
        if (map == null)
            pending.add(callback);
        else
            handler.post(() -> callback.onMapReady(map));
    }
}
