package widgets.AlertViews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Badge with a day's alert, warning, event and shipment counts, added to the given item view.
 */
public class AlertsBadge {
    private final TextView badgeView;

    public AlertsBadge(View itemView) {
        badgeView = new TextView(itemView.getContext());
        // Only a ViewGroup can hold the badge. Otherwise the badge stays detached and the caller
        // can place getBadgeView itself.
        if (itemView instanceof ViewGroup)
            ((ViewGroup) itemView).addView(badgeView);
    }

    public View getBadgeView() {
        return badgeView;
    }

    /**
     * Shows only the nonzero counts, e.g. "2 alerts, 1 warning". A badge that is not selectable is shown
     * disabled.
     */
    public void setCounts(int alerts, int warnings, int events, int shipments, boolean selectable) {
        StringBuilder text = new StringBuilder();
        append(text, alerts, "alert");
        append(text, warnings, "warning");
        append(text, events, "event");
        append(text, shipments, "shipment");
        // When all four counts are zero, the text is empty.
        badgeView.setText(text);
        badgeView.setEnabled(selectable);
    }

    private static void append(StringBuilder text, int count, String noun) {
        if (count == 0)
            return;
        if (text.length() > 0)
            text.append(", ");
        text.append(count).append(' ').append(noun);
        // Plural by appending 's': 1 gives "1 alert", 3 gives "3 alerts", and -1 gives "-1
        // alerts".
        if (count != 1)
            text.append('s');
    }
}
