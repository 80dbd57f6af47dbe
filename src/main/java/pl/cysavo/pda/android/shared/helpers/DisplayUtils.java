/*
 * Reads display metrics and configuration from the context's resources to convert dp to pixels and
 * classify the screen by size, density and diagonal.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DisplayUtils {

    /**
     * Scales by display density: at density 2.0, 16 dp gives 32 px.
     */
    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * True for large and extra large screens (tablets).
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout; size constants rise from small to
        // xlarge, so this covers large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True from hdpi (240 dpi) up.
     */
    public static boolean isHighDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH;
    }

    public static double getScreenDiagonalInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels over dots per inch gives inches per axis, e.g. 1080 px at 440 dpi is about 2.45
        // in.
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }
}
