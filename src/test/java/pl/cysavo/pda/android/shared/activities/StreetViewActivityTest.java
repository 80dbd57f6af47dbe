/*
 * Drives the alarm street-view flow end to end for id 101: it opens yesterday's history, takes the
 * first event the history cache holds for that day, reopens the history in Event mode on that
 * event's id, taps the street-view button on the selected alarm row, and checks the no-data dialog
 * the street-view screen shows. It then builds a StreetViewPreview on that screen and loads it
 * twice. The first load, at the event's coordinates, yields an image, and the second, at a place
 * with no imagery, hides the image's parent.
 */
package pl.cysavo.pda.android.shared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.fragments.HistoryMultiAlarmDetailsFragment;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.HistoryCache;
import pl.cysavo.pda.android.shared.interfaces.HistoryFragmentMediator;
import pl.cysavo.pda.android.shared.view.StreetViewPreview;
import pl.cysavo.pda.android.testing.FleetTest;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

public class StreetViewActivityTest extends FleetTest {

    @Test
    public void showsTheAlarmsPlaceFromTheStreetViewServer() throws Exception {
        // The HistoryCache lookup below relies on this opening having loaded yesterday's data for
        // id 101.
        HistoryActivity history = HistoryActivityTest.openYesterday(101);
        // Yesterday's date serves both as the cache range (start of that day to start of the next)
        // and as the year, month and day passed to startForDay, the month being Calendar's
        // zero-based value.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // the speeding event of 101 yesterday, as getSimpleEventsObj gave it to the history
        ClientSimpleEventData speeding = HistoryCache.findExtendedData(101, DateUtils.startOfDay(day.getTime()),
                DateUtils.addDays(DateUtils.startOfDay(day.getTime()), 1), true).getEvents().get(0);
        // the history opened on that alarm, as startForDay's Event mode does
        HistoryActivity.startForDay(history, 101, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH),
                HistoryFragmentMediator.ViewMode.Event, speeding.getId(), 2, true, true, true, true, true, false);
        // nextStarted picks up the HistoryActivity that startForDay launched from the first
        // history screen.
        HistoryActivity onAlarm = nextStarted(history, HistoryActivity.class);
        HistoryMultiAlarmDetailsFragment alarms = (HistoryMultiAlarmDetailsFragment) onAlarm.getSupportFragmentManager()
                .findFragmentById(R.id.history_multi_alarm_fragment);
        // the pager selects the alarm after its selection delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Paging runs after a delay, so the test polls until the fragment is shown and its current
        // page has a view before reading the row.
        waitUntil("the alarm row", () -> !alarms.isHidden() && alarms.getCurrentPage() != null && alarms.getCurrentPage().getView() != null);
        // A "Speeding" title on the selected page shows that Event mode landed on the event whose
        // id was passed.
        assertEquals("Speeding", ((TextView) alarms.getCurrentPage().getView().findViewById(R.id.alarm_title)).getText().toString());
        alarms.getCurrentPage().getView().findViewById(R.id.alarm_street_view_button).performClick();
        StreetViewActivity street = nextStarted(onAlarm, StreetViewActivity.class);
        // the panorama (no imagery service here) finds nothing at the place
        waitUntil("the no-data dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains(street.getString(R.string.no_street_view_data)));

        StreetViewPreview preview = new StreetViewPreview(street);
        ImageView image = preview.findViewById(R.id.street_view_image);
        // Lat and Lon are held in millionths of a degree, so dividing by 1E6 gives degrees, e.g.
        // 50060000 becomes 50.06.
        preview.loadPreview(speeding.DisplayedEventName, "", speeding.Lat / 1E6, speeding.Lon / 1E6, 0);
        waitUntil("the street view image", () -> ((View) image.getParent()).getVisibility() == View.VISIBLE);
        // A BitmapDrawable 640 pixels wide shows that an image was decoded and set, not just that
        // its parent became visible.
        assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Krakow: no imagery within reach of a known place
        preview.loadPreview("Krakow", "", 50.06, 19.94, 0);
        // No new state marks the end of a lookup that finds nothing, so the test sleeps a fixed
        // second for the answer instead of polling for a change.
        Thread.sleep(1000);
        waitUntil("the answer", () -> true);
        // The parent was VISIBLE after the first load, so GONE here shows the second answer hid
        // it.
        assertEquals(View.GONE, ((View) image.getParent()).getVisibility());
    }
}
