package pl.cysavo.pda.android.shared.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class ImageHelper {

    /**
     * The app drawable with the given resource name, or null when there is none.
     */
    public static Drawable getDrawable(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, which ends in null here.
        int id = name != null ? context.getResources().getIdentifier(name, "drawable", context.getPackageName()) : 0;
        return id != 0 ? ContextCompat.getDrawable(context, id) : null;
    }

    /**
     * Draws the view at its current size into a new bitmap; null while the view has no size.
     */
    public static Bitmap getBitmapFromView(View view) {
        // createBitmap throws for a zero width or height, which a view has before layout.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 view needs about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
