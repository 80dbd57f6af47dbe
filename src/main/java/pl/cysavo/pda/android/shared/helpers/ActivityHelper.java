package pl.cysavo.pda.android.shared.helpers;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class ActivityHelper {

    /**
     * Closes the activity as the back button would, running its return transition.
     */
    public static void moveToBack(Activity activity) {
        ActivityCompat.finishAfterTransition(activity);
    }

    public static void finishActivity(Activity activity) {
        // A plain finish without the return transition, unlike moveToBack.
        activity.finish();
    }
}
