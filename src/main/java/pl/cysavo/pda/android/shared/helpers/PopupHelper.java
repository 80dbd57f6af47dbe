package pl.cysavo.pda.android.shared.helpers;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopupHelper {

    public interface DismissCallback {
        void onDismissed();
    }

    /**
     * Inflates the layout into a popup of the given width (-1 = match parent) and wrapped height.
     * The popup is not shown; the caller places it. An outside-touchable popup is dismissed by a
     * touch outside it once it has a background.
     */
    public static Pair<PopupWindow, View> showPopup(Activity activity, int layoutRes, int width, boolean focusable,
                                                    boolean outsideTouchable, ViewGroup root, final DismissCallback callback) {
        // root lends its layout parameters to the inflated view without adding the view to it.
        View view = activity.getLayoutInflater().inflate(layoutRes, root, false);
        // A focusable popup receives key input such as Back.
        PopupWindow popup = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        popup.setOutsideTouchable(outsideTouchable);
        if (callback != null) {
            // Fires on every dismissal, whether from dismiss() or from a touch outside.
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    callback.onDismissed();
                }
            });
        }
        return new Pair<>(popup, view);
    }
}
