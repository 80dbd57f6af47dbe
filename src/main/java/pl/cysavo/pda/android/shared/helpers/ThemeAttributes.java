package pl.cysavo.pda.android.shared.helpers;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads attributes of the context's current theme.
 */
public class ThemeAttributes {

    private static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so data holds the final value rather than another
        // reference.
        context.getTheme().resolveAttribute(attr, value, true);
        return value;
    }

    /**
     * The attribute's data, e.g. the color of colorAccent.
     */
    public static int resolveData(Context context, int attr) {
        return resolve(context, attr).data;
    }

    /**
     * The resource the attribute points to, e.g. the drawable of selectableItemBackground.
     */
    public static int resolveResourceId(Context context, int attr) {
        return resolve(context, attr).resourceId;
    }
}
