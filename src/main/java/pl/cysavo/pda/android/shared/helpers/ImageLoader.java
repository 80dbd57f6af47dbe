package pl.cysavo.pda.android.shared.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import pl.cysavo.pda.android.shared.view.DeletableImageView;

/**
 * Opens a photo thumbnail in the large deletable view, zooming it from the thumbnail to the
 * frame.
 */
public class ImageLoader {

    /**
     * One animator per loader, built from the loader's context.
     */
    private final ImageZoomAnimator animator;

    public ImageLoader(Context context) {
        animator = new ImageZoomAnimator(context);
    }

    public void attachPhoto(ImageView thumbnail, DeletableImageView photoView, View frame, Bitmap photo) {
        // The zoom starts at thumbnail's bounds and ends at frame, where photoView shows the
        // photo.
        animator.zoomFromView(thumbnail, photoView, frame, photo);
    }
}
