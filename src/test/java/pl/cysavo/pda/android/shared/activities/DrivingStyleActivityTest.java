/*
 * Tests the driving style screen opened from yesterday's history of car 101. The screen shows one
 * card, and the test checks the speeding count, the safety bar, the total note derived from both
 * bars, and the speed hint.
 */
package pl.cysavo.pda.android.shared.activities;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.testing.FleetTest;

public class DrivingStyleActivityTest extends FleetTest {

    @Test
    public void ratesTheDayShownFromTheServersSummaryRow() throws Exception {
        HistoryActivity history = HistoryActivityTest.openYesterday(101);
        HistoryActivityTest.menu(history, R.id.driving_style_menu_item);
        DrivingStyleActivity style = nextStarted(history, DrivingStyleActivity.class);
        RecyclerView list = style.findViewById(R.id.scrollableview);
        // The adapter is set once the server's summary arrives; one item is expected for one day.
        waitUntil("the day's rating", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        // Laying out the list creates the card view read below.
        list.layout(0, 0, 1000, 3000);
        View card = list.getChildAt(0);

        // yesterday 101 went over 90 km/h once: safety 100 - 15 per speeding
        assertEquals("1", ((TextView) card.findViewById(R.id.speed)).getText().toString());
        assertEquals(85, ((ProgressBar) card.findViewById(R.id.safetyRankBar)).getProgress());
        int economy = ((ProgressBar) card.findViewById(R.id.economyRankBar)).getProgress();
        // the note is the mean of both, shown on a 5-star scale
        assertEquals(String.format("%.1f", (85 + economy) / 2 / 20f), ((TextView) card.findViewById(R.id.rankTotalValueTextView)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.hint_text_view).getVisibility());
        assertEquals(style.getString(R.string.hint_speed), ((TextView) card.findViewById(R.id.hint_text_view)).getText().toString());
    }
}
