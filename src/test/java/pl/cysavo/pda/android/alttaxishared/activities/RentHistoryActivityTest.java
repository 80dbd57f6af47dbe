/*
 * Starts, uses and stops a rental for a sample account through direct server calls, then logs in
 * through the screens, opens the rent history from the drawer and checks that the finished rent
 * sits under today's day heading. The list fills asynchronously, so the test polls the view tree
 * for the car's name before it inspects the layout.
 */
package pl.cysavo.pda.android.alttaxishared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.util.Date;

import pl.cysavo.pda.android.alttaxishared.R;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.testing.LoggedInTest;

public class RentHistoryActivityTest extends LoggedInTest {

    /**
     * Depth-first search for a TextView whose whole text equals the string. A partial match
     * doesn't count, and any view that is neither a TextView nor a group yields false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void finishedRentIsListedUnderItsDay() throws Exception {
        call("anna", "secret1", "/rent/startReservation", "{\"ObjId\":102,\"PaymentId\":1}");
        call("anna", "secret1", "/rent/startUsage", "{}");
        // Without a stop time in this response there is no finished rent for the history to list.
        assertTrue(call("anna", "secret1", "/rent/stopUsage", "{}").contains("UsageStopDateTime"));

        MainActivity main = logInAsAnna();
        openFromDrawer(main, R.string.rent_history);
        RentHistoryActivity history = nextStarted(main, RentHistoryActivity.class);
        LinearLayout days = history.findViewById(R.id.rent_history_days_layout);
        waitUntil("the rent listed", () -> shows(days, "Skoda Fabia"));
        // The days layout must have exactly one child once the car's name has appeared, and that
        // child must show today's formatted date.
        assertEquals(1, days.getChildCount());
        assertTrue(shows(days, DateUtils.formatDayWithWeekday(new Date())));
        assertEquals(View.GONE, history.findViewById(R.id.rent_history_empty_text).getVisibility());
    }
}
