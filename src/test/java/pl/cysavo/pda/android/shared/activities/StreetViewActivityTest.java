package pl.cysavo.pda.android.shared.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.helpers.HistoryCache;
import pl.cysavo.pda.android.shared.view.StreetViewPreview;
import pl.cysavo.pda.android.testing.FleetTest;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

public class StreetViewActivityTest extends FleetTest {

    @Test
    public void showsTheAlarmsPlaceFromTheStreetViewServer() throws Exception {
        HistoryActivity history = HistoryActivityTest.openYesterday(101);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // the speeding event of 101 yesterday, as getSimpleEventsObj gave it to the history
        ClientSimpleEventData speeding = HistoryCache.findExtendedData(101, DateUtils.startOfDay(day.getTime()),
                DateUtils.addDays(DateUtils.startOfDay(day.getTime()), 1), true).getEvents().get(0);
        // as the alarm row's street view button does
        StreetViewActivity.startStreetView(history, speeding.DisplayedEventName, DateUtils.formatRelativeLong(history, speeding.StartTime),
                speeding.Lat / 1E6, speeding.Lon / 1E6, 0, null, null, null);
        StreetViewActivity street = nextStarted(history, StreetViewActivity.class);
        // the panorama (no imagery service here) finds nothing at the place
        waitUntil("the no-data dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains(street.getString(R.string.no_street_view_data)));

        StreetViewPreview preview = new StreetViewPreview(street);
        ImageView image = preview.findViewById(R.id.street_view_image);
        preview.loadPreview(speeding.DisplayedEventName, "", speeding.Lat / 1E6, speeding.Lon / 1E6, 0);
        waitUntil("the street view image", () -> ((View) image.getParent()).getVisibility() == View.VISIBLE);
        assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Krakow: no imagery within reach of a known place
        preview.loadPreview("Krakow", "", 50.06, 19.94, 0);
        Thread.sleep(1000);
        waitUntil("the answer", () -> true);
        assertEquals(View.GONE, ((View) image.getParent()).getVisibility());
    }
}
