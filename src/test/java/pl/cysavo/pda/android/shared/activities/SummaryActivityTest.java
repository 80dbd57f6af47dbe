/*
 * Covers the summary screen in two tests. In the first, a remembered login that fails sends the
 * screen to the login activity for a result, and the figures appear after a login succeeds and
 * RESULT_OK comes back. In the second, the summary opened from yesterday's history of id 101 shows
 * the distance, drive time, average speed, fuel and chart values that DataEngine.getSummaryRow
 * returns for the same date range. Both tests treat a non-empty distance text as the sign that the
 * summary has loaded.
 */
package pl.cysavo.pda.android.shared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.ChartData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Date;

import pl.cysavo.pda.android.alttaxishared.activities.LoginActivity;
import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.DecimalFormats;
import pl.cysavo.pda.android.shared.helpers.TimeUtils;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;
import pl.cysavo.pda.android.testing.FleetLogin;
import pl.cysavo.pda.android.testing.FleetTest;
import pl.garbevio.client.comboclientmobile.engine.DataEngine;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;

public class SummaryActivityTest extends FleetTest {

    /**
     * Reads the summary_values text inside one part of the screen; an empty string means that part
     * has not been filled yet.
     */
    private static String values(SummaryActivity activity, int part) {
        return ((TextView) activity.findViewById(part).findViewById(R.id.summary_values)).getText().toString();
    }

    @Test
    public void aFailedRememberedLoginAsksForTheLoginScreenAndTheSummaryLoadsAfterIt() throws Exception {
        // This overwrites the password FleetTest remembered before each test, so the screen's own
        // login with the remembered credentials fails.
        ConfirmationDialogBuilder.getInstance(RuntimeEnvironment.getApplication()).setPassword("wrong");
        // SummaryActivity.start only launches an intent from this host; the screen is then built
        // here from that intent so its extras reach it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SummaryActivity.start(host, 101, DateUtils.startOfToday(), DateUtils.now());
        ActivityController<SummaryActivity> screen = Robolectric.buildActivity(SummaryActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        SummaryActivity summary = screen.get();
        // Peeking leaves the intent in the queue, so the get on the next line still finds it.
        waitUntil("the login screen", () -> shadowOf(summary).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(summary).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // the user logs in there, and the screen, back in front, hears of it
        screen.pause().stop();
        // This logs in through ClientDataManager directly rather than by driving the login
        // screen's fields.
        FleetLogin.logIn("marek", "fleet1");
        screen.restart();
        shadowOf(summary).receiveResult(login.intent, Activity.RESULT_OK, null);
        screen.resume();
        waitUntil("the summary", () -> !values(summary, R.id.summary_details_distance_fragment).isEmpty());
    }

    @Test
    public void showsTheServersFiguresForTheDay() throws Exception {
        HistoryActivity history = HistoryActivityTest.openYesterday(101);
        // Opening the summary from the history menu gives its intent the history's start and stop
        // dates, which are read back below.
        HistoryActivityTest.menu(history, R.id.summary_menu_item);
        SummaryActivity summary = nextStarted(history, SummaryActivity.class);
        waitUntil("the summary", () -> !values(summary, R.id.summary_details_distance_fragment).isEmpty());

        // The expected figures come from the same engine call with the dates the screen received,
        // so no distance, speed or fuel value is hard-coded.
        SummaryRow row = DataEngine.getSummaryRow(101, (Date) summary.getIntent().getSerializableExtra("START_HISTORY_BUNDLE_KEY"),
                (Date) summary.getIntent().getSerializableExtra("STOP_HISTORY_BUNDLE_KEY"), null);
        // This rules out an empty day, on which the comparisons below could pass on zeros.
        assertTrue(row.Distance > 1);
        // yesterday 101 drove 6 and 30 minutes
        assertEquals(String.join("\n", DecimalFormats.shortFormat.format(row.Distance) + " " + summary.getString(R.string.km),
                TimeUtils.formatDuration(36 * 60000L, false), DecimalFormats.shortFormat.format(row.AvgSpeed) + " " + summary.getString(R.string.km_per_hour)),
                values(summary, R.id.summary_details_distance_fragment));
        // Only the first line of the fuel part is checked: the litres used followed by a newline.
        assertTrue(values(summary, R.id.summary_details_fuel_fragment).startsWith(DecimalFormats.shortFormat.format(row.FuelUsed) + " " + summary.getString(R.string.liter) + "\n"));
        // no rents, so no shipment charts; the day's distance is all "other"
        assertEquals(View.GONE, summary.findViewById(R.id.summary_details_distance_chart_fragment).getVisibility());
        ChartData<?> days = ((BarChart) summary.findViewById(R.id.summary_details_histogram_fragment).findViewById(R.id.summary_chart)).getData();
        // One x value means the histogram covers the single day of the range.
        assertEquals(1, days.getXVals().size());
        // Dataset 0 holds zero for that day and dataset 1 the whole distance, e.g. a 12.5 km day
        // gives [0.0, 12.5].
        assertEquals(Arrays.asList(0f, (float) row.Distance), Arrays.asList(days.getDataSets().get(0).getEntryForIndex(0).getVal(),
                days.getDataSets().get(1).getEntryForIndex(0).getVal()));
    }
}
