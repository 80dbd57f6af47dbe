package pl.cysavo.pda.android.alttaxishared.activities;

import java.util.ArrayList;
import java.util.Arrays;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.alttaxishared.settings.DeviceSettings;
import pl.cysavo.pda.android.alttaxishared.legal.AltTaxiApplication;
import pl.cysavo.pda.android.shared.activities.TutorialActivity;

/**
 * First-run tutorial shown over the login screen: find a car, open it, return it. Pressing start
 * marks the tutorial as passed, so it is not shown again.
 */
public class AltTaxiTutorialActivity extends TutorialActivity {

    @Override
    protected ArrayList<Integer> getThemeResources() {
        // all pages keep the application theme
        return null;
    }

    @Override
    protected ArrayList<Integer> getTitleResources() {
        // The title, detail and page-name lists are matched by index, so all three must have the
        // same length and the same page order: find, open, return.
        return new ArrayList<>(Arrays.asList(R.string.tutorial_find_title, R.string.tutorial_open_title, R.string.tutorial_return_title));
    }

    @Override
    protected ArrayList<Integer> getDetailResources() {
        return new ArrayList<>(Arrays.asList(R.string.tutorial_find_details, R.string.tutorial_open_details, R.string.tutorial_return_details));
    }

    /**
     * Drawable names of the page images, one per page.
     */
    @Override
    protected ArrayList<String> getPageNames() {
        // These are plain strings, not R ids, so renaming one of these drawables is not caught at
        // compile time.
        return new ArrayList<>(Arrays.asList("ic_place_blue_144px_with_margin", "ic_lock_open_green_48dp", "ic_check_circle_green_72px"));
    }

    @Override
    protected String getAppName() {
        return AltTaxiApplication.getInstance().getAppName();
    }

    @Override
    protected void onStartClicked() {
        // The flag is saved right away, so the tutorial is not shown again after a restart.
        DeviceSettings.getInstance(this).setTutorialPassed(true).saveSettings(this);
    }
}
