/*
 * Frame showing a Street View image for a place. Tapping the image opens the full Street View
 * screen with the same place data and the loaded metadata. loadPreview stores the place, hides the
 * image's container and starts StreetViewLoader with the release Maps key. The callback shows a
 * result only if its coordinates equal the latest requested ones, so a slow reply for an earlier
 * place is dropped.
 */
package pl.cysavo.pda.android.shared.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.activities.ProgressActivity;
import pl.cysavo.pda.android.shared.activities.StreetViewActivity;
import pl.cysavo.pda.android.shared.data.StreetViewMetadata;
import pl.cysavo.pda.android.shared.helpers.StreetViewLoader;

public class StreetViewPreview extends FrameLayout {

    private ImageView imageView;
    private String placeName;
    private String placeAddress;
    private double latitude;
    private double longitude;
    private int zoom;
    /**
     * Set only when a matching image arrives; until then a tap passes whatever was stored before,
     * possibly null.
     */
    private StreetViewMetadata metadata;

    public StreetViewPreview(Context context) {
        super(context);
        initViews();
    }

    public StreetViewPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StreetViewPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        View v = inflate(getContext(), R.layout.view_street_view_preview, null);
        addView(v);

        imageView = (ImageView) v.findViewById(R.id.street_view_image);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host context must be a ProgressActivity, or this cast fails when the image
                // is tapped.
                StreetViewActivity.startStreetView((ProgressActivity) getContext(),
                        placeName, placeAddress, latitude, longitude, zoom, metadata, null, null);
            }
        });
    }

    public void loadPreview(String placeName, String placeAddress, double latitude, double longitude, int zoom) {
        this.placeName = placeName;
        this.placeAddress = placeAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        ((ViewGroup) imageView.getParent()).setVisibility(GONE);

        // The container was hidden just above, so an earlier place's image does not stay visible
        // while this one loads.
        StreetViewLoader.loadStreetView(getContext(),
                latitude,
                longitude,
                zoom,
                getContext().getString(R.string.google_maps_key_release),
                new StreetViewLoader.StreetViewCallback() {
                    @Override
                    public void onStreetViewLoaded(double latitude, double longitude, Bitmap bitmap, StreetViewMetadata metadata) {
                        // If loadPreview was called again meanwhile, the fields hold the newer
                        // coordinates and this older result is ignored; a null bitmap leaves the
                        // container hidden.
                        if (bitmap != null &&
                                latitude == StreetViewPreview.this.latitude &&
                                longitude == StreetViewPreview.this.longitude) {
                            // clear old image
                            imageView.setImageBitmap(null);
                            ((ViewGroup) imageView.getParent()).setVisibility(VISIBLE);
                            imageView.setImageBitmap(bitmap);
                            // Metadata is stored only together with a shown image, so a tap passes
                            // the metadata for the image on screen.
                            StreetViewPreview.this.metadata = metadata;
                        }
                    }
                });
    }
}
