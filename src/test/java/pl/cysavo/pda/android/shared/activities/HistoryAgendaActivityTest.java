/*
 * Tests the month agenda screen. From yesterday's history of car 101 it computes which days with
 * records fall in the current month, then checks that the listed days, the three summary lines and
 * the day a row opens all agree. A second test starts the agenda with a date a month back and
 * checks which month the spinner selects.
 */
package pl.cysavo.pda.android.shared.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.testing.FleetTest;

public class HistoryAgendaActivityTest extends FleetTest {

    private static RecyclerView days(HistoryAgendaActivity agenda) {
        return agenda.findViewById(R.id.history_day_recycler_view);
    }

    @Test
    public void listsTheMonthsDaysWithRecordsAndOpensADay() throws Exception {
        // 101 has records 3 days ago, yesterday and, once its 00:10-00:25 trip is over, today: those of this month
        Calendar now = Calendar.getInstance();
        List<String> expected = new ArrayList<>();
        // Days are taken oldest first, the same order the list is expected to show.
        for (int ago : new int[]{3, 1, 0}) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -ago);
            // A day counts only if it falls in this month; today counts only after 00:25, so at
            // 00:20 it is left out and at 00:30 it is kept.
            if (day.get(Calendar.MONTH) == now.get(Calendar.MONTH) && (ago > 0 || now.get(Calendar.HOUR_OF_DAY) > 0 || now.get(Calendar.MINUTE) > 25)) {
                expected.add(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            }
        }
        HistoryActivity history = HistoryActivityTest.openYesterday(101);
        HistoryActivityTest.menu(history, R.id.month_summary_menu_item);
        HistoryAgendaActivity agenda = nextStarted(history, HistoryAgendaActivity.class);
        // the list's container is hidden while the month loads
        waitUntil("the month's days", () -> agenda.findViewById(R.id.recycler_container).getVisibility() == View.VISIBLE
                && days(agenda).getAdapter() != null && days(agenda).getAdapter().getItemCount() > 0);

        RecyclerView list = days(agenda);
        list.measure(0, 0);
        // A tall layout binds every row of the month as a child, so reading getChildAt covers the
        // whole list.
        list.layout(0, 0, 1000, 10000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.day_text_view)).getText().toString());
        }
        assertEquals(expected, shown);
        // the month's summary, in the summary area shown once it loads
        waitUntil("the month's summary", () -> agenda.findViewById(R.id.summary_container).getVisibility() == View.VISIBLE);
        TextView figures = agenda.findViewById(R.id.summary_container).findViewById(R.id.history_agenda_distance_fragment).findViewById(R.id.summary_values);
        // The distance summary shows three lines.
        assertEquals(3, figures.getText().toString().split("\n").length);

        // The first row is the oldest expected day, which is checked against the opened day below.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        HistoryActivity day = nextStarted(agenda, HistoryActivity.class);
        Calendar opened = Calendar.getInstance();
        // The opened day comes from the "START_HISTORY_BUNDLE_KEY" extra.
        opened.setTime((Date) day.getIntent().getSerializableExtra("START_HISTORY_BUNDLE_KEY"));
        assertEquals(expected.get(0), String.valueOf(opened.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void opensOnTheMonthOfTheDateItIsGiven() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        // Starts the agenda directly with a date one month before now.
        HistoryAgendaActivity.start(host, 101, monthAgo.getTime());
        HistoryAgendaActivity agenda = nextStarted(host, HistoryAgendaActivity.class);
        Spinner months = agenda.findViewById(R.id.spinner_month);
        waitUntil("the months", () -> months.getAdapter() != null);
        // The spinner is expected to select the month a month back at position 1.
        assertEquals(1, months.getSelectedItemPosition());
    }
}
