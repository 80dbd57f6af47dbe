/*
 * Checks that a Gson with DateJsonAdapter registered for Date reads the server's date strings into
 * ClientTrackData and writes them back. The cases cover offsets with and without a colon, the Z
 * suffix, fractional seconds, a date-only form, and an unknown text that must fail with a
 * JsonParseException naming it.
 */
package pl.garbevio.client.comboclientmobile.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import pl.garbevio.m.comboclientmobile.model.ClientTrackData;

@RunWith(RobolectricTestRunner.class)
public class DateJsonAdapterTest {

    /**
     * The adapter is registered only for Date, so TrackId and Distance go through Gson's default
     * handling and are matched to the JSON keys by field name.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateJsonAdapter()).create();

    @Test
    public void serverAnswerWithZonedDatesIsReadIntoTheModel() {
        ClientTrackData track = gson.fromJson(
            "{\"TrackId\":7,\"StartTime\":\"2026-03-01T10:15:00+0100\",\"StopTime\":\"2026-03-01T11:45:30+0100\",\"Distance\":12.5}",
            ClientTrackData.class);

        assertEquals(7, track.TrackId);
        assertEquals(12.5, track.Distance, 0.0001);
        // Both times carry the same +0100 offset, so it cancels: 10:15:00 to 11:45:30 is 90
        // minutes and 30 seconds, which is 5430 seconds.
        assertEquals(90 * 60 + 30, (track.StopTime.getTime() - track.StartTime.getTime()) / 1000);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(track.StartTime);
        // 10:15 at +01:00 is 09:15 in UTC, so the offset must have been applied rather than
        // ignored.
        assertEquals(9, utc.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void fractionalSecondsKeepTheirZoneAndMilliseconds() {
        Date start = gson.fromJson("{\"StartTime\":\"2026-03-01T10:15:00.1234567+02:00\"}", ClientTrackData.class).StartTime;
        Date utcStart = gson.fromJson("{\"StartTime\":\"2026-03-01T08:15:00.1234567Z\"}", ClientTrackData.class).StartTime;

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(start);
        // 10:15 at +02:00 is 08:15 UTC, the same instant as the Z string below. Of the seven
        // fraction digits, only 123 milliseconds can remain in a Date.
        assertEquals(8, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, utc.get(Calendar.MINUTE));
        assertEquals(123, utc.get(Calendar.MILLISECOND));
        assertEquals(start, utcStart);
    }

    @Test
    public void writtenDatesAreReadBackUnchanged() {
        ClientTrackData track = new ClientTrackData();
        track.StartTime = new Date(1772356500000L);
        String json = gson.toJson(track);

        // The written form must have whole seconds and a four-digit offset with no colon and no
        // fraction.
        assertTrue(json, json.matches(".*\"StartTime\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}\".*"));
        // 1772356500000 ms is a whole number of seconds, so writing without a fraction loses
        // nothing and the read-back Date must be equal.
        assertEquals(track.StartTime, gson.fromJson(json, ClientTrackData.class).StartTime);
    }

    @Test
    public void dateOnlyAndUnknownFormats() {
        // getYear counts from 1900, so 2026 reads as 126.
        assertEquals(2026 - 1900, gson.fromJson("{\"StartTime\":\"2026-03-01\"}", ClientTrackData.class).StartTime.getYear());
        try {
            gson.fromJson("{\"StartTime\":\"yesterday\"}", ClientTrackData.class);
            // AssertionError is not a JsonParseException, so it escapes the catch and fails the
            // test if the text parsed.
            throw new AssertionError("an unknown format must not parse");
        } catch (com.google.gson.JsonParseException expected) {
            assertTrue(expected.getMessage().contains("yesterday"));
        }
    }
}
