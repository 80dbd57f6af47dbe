package pl.cysavo.pda.android.shared.helpers;

import android.app.Activity;

/**
 * Keeps the theme chosen for the app while the process lives; activities set it before their
 * views are built. Zero means no theme was chosen.
 */
public class ThemeHolder {

    /**
     * Static, so it resets to zero when the process is restarted.
     */
    private static int themeId;

    public static int getThemeId() {
        return themeId;
    }

    public static void setThemeId(int id) {
        // Does not recreate anything. Only activities built afterwards pick the theme up.
        themeId = id;
    }

    /**
     * Stores the theme and recreates the activity so that it is built again with it.
     */
    public static void applyTheme(Activity activity, int id) {
        themeId = id;
        // recreate builds the activity again, and it then reads the new themeId.
        activity.recreate();
    }
}
