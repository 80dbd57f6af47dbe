/*
 * Shows a Street View panorama for a tracked position, with the tracker name and date in the
 * toolbar. startStreetView packs title, subtitle, direction, coordinates and an optional panorama
 * id into the intent extras and launches with shared-element transitions when both views are
 * given. initContent reads them back and gets the panorama asynchronously from the layout's
 * fragment. Once it is ready, a change listener reports missing data in a dialog, and the position
 * is set either directly or after StreetViewLoader looks up metadata. Progress starts in
 * initContent and ends one second after each resume.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.ArrayList;
import java.util.List;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.data.StreetViewMetadata;
import pl.cysavo.pda.android.shared.helpers.ActivityHelper;
import pl.cysavo.pda.android.shared.helpers.DelayedActions;
import pl.cysavo.pda.android.shared.helpers.DialogHelper;
import pl.cysavo.pda.android.shared.helpers.StreetViewLoader;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

public class StreetViewActivity extends ProgressActivity {

    /**
     * The transition names must match those in getSharedElements so the header and content animate
     * between screens; with either view null only the plain scene transition is used, and before
     * Lollipop no options are passed.
     */
    private static void startWithTransition(Intent startIntent, Activity parentActivity, View headerSharedElement,
                                            View contentSharedElement) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (headerSharedElement != null && contentSharedElement != null) {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(parentActivity,
                        Pair.create(headerSharedElement, "HEADER_SHARED_ELEMENT_ANIMATION_TRANSITION_NAME"),
                        Pair.create(contentSharedElement, "CONTENT_SHARED_ELEMENT_ANIMATION_TRANSITION_NAME"));
                parentActivity.startActivity(startIntent, options.toBundle());
            } else {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(parentActivity);
                parentActivity.startActivity(startIntent, options.toBundle());
            }
        } else {
            parentActivity.startActivity(startIntent);
        }
    }

    public static void startStreetView(ProgressActivity parentActivity, String trackerName, String date, double lat, double lon, int dir, StreetViewMetadata metadata,
                                       View headerSharedElement, View contentSharedElement) {
        Intent intent = new Intent(parentActivity, StreetViewActivity.class);
        intent.putExtra("TITLE_BUNDLE_KEY", trackerName);
        intent.putExtra("SUBTITLE_BUNDLE_KEY", date);
        intent.putExtra("DIRECTION_BUNDLE_KEY", dir);
        if (metadata != null) {
            intent.putExtra("PANO_ID_BUNDLE_KEY", metadata.pano_id);
            // Prefer the position reported by the metadata, fall back to the given coordinates
            intent.putExtra("LAT_BUNDLE_KEY", metadata.location != null && metadata.location.lat != 0 ? metadata.location.lat : lat);
            // Each coordinate falls back on its own: metadata at lat 0, lng 21.5 with given 52.2,
            // 20.9 sends lat 52.2 and lng 21.5.
            intent.putExtra("LON_BUNDLE_KEY", metadata.location != null && metadata.location.lng != 0 ? metadata.location.lng : lon);
        } else {
            intent.putExtra("LAT_BUNDLE_KEY", lat);
            intent.putExtra("LON_BUNDLE_KEY", lon);
        }
        startWithTransition(intent, parentActivity, headerSharedElement, contentSharedElement);
    }

    @Override
    protected List<Pair<View, String>> getSharedElements() {
        List<Pair<View, String>> elements = new ArrayList<>();
        // The toolbar and Street View layout carry the same names that startWithTransition gives
        // the parent's header and content views.
        elements.add(new Pair<>((View) findViewById(AppResources.IdRes.street_view_toolbar), "HEADER_SHARED_ELEMENT_ANIMATION_TRANSITION_NAME"));
        elements.add(new Pair<>((View) findViewById(AppResources.IdRes.street_view_layout), "CONTENT_SHARED_ELEMENT_ANIMATION_TRANSITION_NAME"));
        return elements;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(AppResources.LayoutRes.activity_street_view);
        // Missing coordinate extras read as 0.0 and a missing direction as 0; the panorama id is
        // null when startStreetView got no metadata.
        final LatLng pos = new LatLng(getIntent().getExtras().getDouble("LAT_BUNDLE_KEY"), getIntent().getExtras().getDouble("LON_BUNDLE_KEY"));
        final int dir = getIntent().getExtras().getInt("DIRECTION_BUNDLE_KEY");
        final String panoId = getIntent().getExtras().getString("PANO_ID_BUNDLE_KEY");
        // Back navigation waits 200 ms before handing the activity to ActivityHelper.moveToBack.
        setupToolbar(AppResources.IdRes.street_view_toolbar, getIntent().getExtras().getString("TITLE_BUNDLE_KEY"), getIntent().getExtras().getString("SUBTITLE_BUNDLE_KEY"),
                AppResources.Drawable2.ic_arrow_back_white_24dp, true, null, (View v) -> DelayedActions.runDelayed(() -> ActivityHelper.moveToBack(StreetViewActivity.this), 200L));
        StreetViewPanoramaFragment streetViewPanoramaFragment = (StreetViewPanoramaFragment) getFragmentManager().findFragmentById(AppResources.IdRes.street_view_panorama_fragment);
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            @Override
            public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
                // Inform the user when no panorama is available at the requested position
                panorama.setOnStreetViewPanoramaChangeListener((StreetViewPanoramaLocation location) -> {
                    // A null location and null links both count as no data; confirming the dialog
                    // calls checkSession, and the negative action does nothing.
                    if (location == null || location.links == null) {
                        DialogHelper.showActionDialog(StreetViewActivity.this,
                                AppResources.StringRes.no_street_view_data,
                                AppResources.StringRes.ok,
                                new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onPositive() {
                                        StreetViewActivity.this.checkSession();
                                    }

                                    @Override
                                    public void onNegative() {

                                    }
                                });
                    }
                });

                // A non-empty panorama id means startStreetView had metadata, so no further lookup
                // is made and the panorama is searched within 50 metres of pos.
                if (panoId != null && !panoId.isEmpty()) {
                    panorama.setPosition(pos, 50);
                } else {
                    // Without an id, StreetViewLoader is asked for metadata at pos with the
                    // direction and the release Maps key; the callback's lat, lng and bitmap are
                    // not used here.
                    StreetViewLoader.loadStreetView(StreetViewActivity.this, pos.latitude, pos.longitude, dir, getString(AppResources.StringRes.google_maps_key_release), new StreetViewLoader.StreetViewCallback() {
                        @Override
                        public void onStreetViewLoaded(double lat, double lng, Bitmap bitmap, StreetViewMetadata metadata) {
                            // The metadata position wins when either coordinate is non-zero; with
                            // no metadata, no location or both coordinates at 0, the original pos
                            // is used.
                            if (metadata != null && metadata.location != null && (metadata.location.lat != 0 || metadata.location.lng != 0)) {
                                panorama.setPosition(new LatLng(metadata.location.lat, metadata.location.lng), 50);
                            } else {
                                panorama.setPosition(pos, 50);
                            }
                        }
                    });
                }
            }
        });
        // The progress stays up until the delayed endDefaultProgress scheduled in onResume runs.
        startDefaultProgress();
    }

    @Override
    public ProgressLayout getProgressLayout() {
        // This layout is also the content shared element in getSharedElements.
        return (ProgressLayout) findViewById(AppResources.IdRes.street_view_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress is hidden a fixed second after each resume, not when the panorama finishes
        // loading.
        DelayedActions.runDelayed(this::endDefaultProgress, 1000L);
    }
}
