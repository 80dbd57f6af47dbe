package pl.cysavo.pda.android.shared.helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class BottomMarginHelper {
    public interface LayoutCallback {
        void onLaidOut();
    }

    /**
     * Sets the view's bottom margin in pixels and calls back once the next layout pass is done,
     * unless the activity is finishing by then.
     */
    public static void applyBottomMargin(final Activity activity, final View view, int bottomMargin, final LayoutCallback callback) {
        // The view's layout params must be MarginLayoutParams, or the cast fails.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = bottomMargin;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first layout, so the callback runs at most once.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (callback != null && !activity.isFinishing()) {
                    callback.onLaidOut();
                }
            }
        });
        // Set after the listener is added, so the layout this requests is the one that gets
        // reported.
        view.setLayoutParams(params);
    }
}
