/*
 * Hosts a Google map as a child SupportMapFragment and overlays floating buttons for traffic,
 * satellite imagery and centring on the user's location. The traffic flag and map type are read
 * from the ConfirmationDialogBuilder singleton, applied when the view is created, and written back
 * to it and saved whenever a button flips one of them. Each map change goes through getMapAsync,
 * so it takes effect once the map is ready, while the button icons change at once. Callbacks and
 * margins given before onCreateView are stored in fields and applied there.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.helpers.FragmentTransactions;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;

public class GoogleMapFragment extends Fragment {
    private LinearLayout fabButtonsLayout;
    private LinearLayout myLocationLayout;

    /**
     * Chooses the new state from the stored map type, not from the map: a stored NORMAL switches
     * to hybrid, and any other stored value switches back to normal. It acts on getView(), not on
     * the clicked button passed in.
     */
    private void toggleSatellite(final View rootView) {
        if (ConfirmationDialogBuilder.getInstance(getContext()).getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            setSatelliteMode(getView(), true);
        }
        else {
            setSatelliteMode(getView(), false);
        }
    }

    /**
     * Keeps the margin in the field even with no view, so onCreateView can apply it later.
     * fabButtonsLayout must already be assigned when rootView is non-null.
     */
    private void applyTopMargin(final View rootView, int topMargin) {
        this.topMargin = topMargin;
        if (rootView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fabButtonsLayout.getLayoutParams();
            params.setMargins(0, topMargin, 0, 0);
            fabButtonsLayout.setLayoutParams(params);
        }
    }

    /**
     * Satellite mode is on only when the stored type equals HYBRID. Both setters also save the
     * settings again, so this call rewrites the stored values with what it applied.
     */
    private void applyMapSettings(final View root, ConfirmationDialogBuilder settings) {
        setSatelliteMode(root, settings.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
        setTrafficMode(root, settings.isTrafficEnabled());
    }

    /**
     * The map change is queued through getMapAsync and runs once the map is ready, but the icon
     * and the stored flag change right away. rootView must contain the traffic button and
     * mapFragment must be set, so this works only after onCreateView.
     */
    private void setTrafficMode(final View rootView, boolean enabled) {
        if (enabled) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.setTrafficEnabled(true);
                }
            });

            ((FloatingActionButton)rootView.findViewById(AppResources.IdRes.traffic_fab_button)).setImageResource(AppResources.Drawable2.traffic_blue_72px);

            ConfirmationDialogBuilder.getInstance(getContext()).setTrafficEnabled(true);
            ConfirmationDialogBuilder.getInstance(getContext()).saveMapSettings(getContext());
        }
        else {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.setTrafficEnabled(false);
                }
            });

            ((FloatingActionButton)rootView.findViewById(AppResources.IdRes.traffic_fab_button)).setImageResource(AppResources.Drawable2.traffic_grey_72px);

            ConfirmationDialogBuilder.getInstance(getContext()).setTrafficEnabled(false);
            ConfirmationDialogBuilder.getInstance(getContext()).saveMapSettings(getContext());
        }
    }

    /**
     * Flips the stored traffic flag, not the map's own state, and acts on getView(), so the
     * fragment's view must exist.
     */
    private void toggleTraffic(final View rootView) {
        if (ConfirmationDialogBuilder.getInstance(getContext()).isTrafficEnabled()) {
            setTrafficMode(getView(), false);
        }
        else {
            setTrafficMode(getView(), true);
        }
    }

    /**
     * Same pattern as applyTopMargin, but only the bottom margin of myLocationLayout is set.
     */
    private void applyBottomMargin(final View rootView, int bottomMargin) {
        this.bottomMargin = bottomMargin;
        if (rootView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) myLocationLayout.getLayoutParams();
            params.setMargins(0, 0, 0, bottomMargin);
            myLocationLayout.setLayoutParams(params);
        }
    }

    /**
     * Mirrors setTrafficMode: the map type is set when the map is ready, while the icon and the
     * saved type change at once. Enabled means MAP_TYPE_HYBRID.
     */
    private void setSatelliteMode(final View rootView, boolean enabled) {
        if (enabled) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            });

            ((FloatingActionButton)rootView.findViewById(AppResources.IdRes.satellite_fab_button)).setImageResource(AppResources.Drawable2.satellite_blue_72px);

            ConfirmationDialogBuilder.getInstance(getContext()).setMapType(GoogleMap.MAP_TYPE_HYBRID);
            ConfirmationDialogBuilder.getInstance(getContext()).saveMapSettings(getContext());
        }
        else {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            });

            ((FloatingActionButton)rootView.findViewById(AppResources.IdRes.satellite_fab_button)).setImageResource(AppResources.Drawable2.satellite_grey_72px);

            ConfirmationDialogBuilder.getInstance(getContext()).setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ConfirmationDialogBuilder.getInstance(getContext()).saveMapSettings(getContext());
        }
    }

    /**
     * Does nothing unless the my-location layer is on and a fix is known. The camera keeps its
     * current zoom and only its target moves, animated.
     */
    private void centerOnMyLocation(final View rootView) {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap.isMyLocationEnabled() && googleMap.getMyLocation() != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                            CameraPosition.builder().target(new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude())).
                                    zoom(googleMap.getCameraPosition().zoom).build()));
                }
            }
        });
    }

    /**
     * Assigned in onCreateView; the setters and toggles above dereference it, so they need the
     * view to exist.
     */
    private SupportMapFragment mapFragment;
    /**
     * Holds only one callback; a second runWhenMapReady call before the view exists replaces the
     * first.
     */
    private OnMapReadyCallback pendingMapCallback;
    private int topMargin = 0;
    private int bottomMargin = 0;

    /**
     * Safe to call before the view exists: the value is kept and applied by onCreateView.
     */
    public void setBottomMargin(int margin) {
        applyBottomMargin(getView(), margin);
    }

    /**
     * Before onCreateView the callback is parked in pendingMapCallback and handed to the map
     * fragment there.
     */
    public void runWhenMapReady(OnMapReadyCallback callback) {
        if (mapFragment != null)
            mapFragment.getMapAsync(callback);
        else
            pendingMapCallback = callback;
    }

    /**
     * Needs onCreateView to have run, since fabButtonsLayout is assigned there.
     */
    public void setFabButtonsVisible(boolean visible) {
        fabButtonsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMyLocationButtonVisible(boolean visible) {
        getView().findViewById(AppResources.IdRes.my_location_fab_button).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                AppResources.LayoutRes.fragment_google_map, container, false);

        // The map fragment is added only when the container is empty, so a child fragment already
        // in the container is reused rather than stacked.
        if (getChildFragmentManager().findFragmentById(AppResources.IdRes.google_map_main_layout) == null) {
            FragmentTransactions.replaceFragment(getChildFragmentManager(), AppResources.IdRes.google_map_main_layout, SupportMapFragment.newInstance(), false);
        }

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(AppResources.IdRes.google_map_main_layout);

        // Flushes a callback that arrived before the map fragment existed, then clears it so it is
        // not delivered twice.
        if (pendingMapCallback != null) {
            mapFragment.getMapAsync(pendingMapCallback);
            pendingMapCallback = null;
        }

        // Restores the saved map type and traffic flag on the map and on both button icons.
        applyMapSettings(rootView, ConfirmationDialogBuilder.getInstance(getContext()));

        rootView.findViewById(AppResources.IdRes.traffic_fab_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleTraffic(view);
                    }
                });

        rootView.findViewById(AppResources.IdRes.satellite_fab_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleSatellite(view);
                    }
                });

        rootView.findViewById(AppResources.IdRes.my_location_fab_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        centerOnMyLocation(view);
                    }
                });

        // Must be assigned before applyTopMargin, which reads its layout params; myLocationLayout
        // likewise precedes applyBottomMargin.
        fabButtonsLayout = (LinearLayout)rootView.findViewById(AppResources.IdRes.google_map_fab_buttons_layout);
        applyTopMargin(rootView, topMargin);

        myLocationLayout = (LinearLayout)rootView.findViewById(AppResources.IdRes.my_location_button_layout);
        applyBottomMargin(rootView, bottomMargin);

        return rootView;
    }
}
