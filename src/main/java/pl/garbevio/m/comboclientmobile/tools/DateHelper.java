package pl.garbevio.m.comboclientmobile.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import pl.garbevio.client.comboclientmobile.engine.DateJsonAdapter;

/**
 * Dates for query strings and JSON. Query dates are device-local "yyyy-MM-dd'T'HH:mm:ss" (no
 * offset, so no '+' to escape), sent next to the device zone id, and DateJsonAdapter reads them back.
 */
public class DateHelper {

    public static class DateAdapter extends DateJsonAdapter {
    }

    public static String formatDate(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. It formats in the
        // device default zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    /** The start of the date's day, in the device time zone. */
    public static Date normalizeDate(Date date) {
        Calendar c = toCalendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Calendar toCalendar(Date date) {
        // Uses the device default zone and locale, so results follow the device settings.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /** The device zone as an IANA id, e.g. "Europe/Warsaw". */
    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }
}
