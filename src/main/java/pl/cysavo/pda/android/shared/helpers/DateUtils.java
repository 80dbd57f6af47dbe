package pl.cysavo.pda.android.shared.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import pl.cysavo.pda.android.shared.AppResources;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;

/**
 * Date arithmetic and formatting. Everything works in the device time zone and locale unless the
 * name says UTC. Day and month steps go through Calendar, so they keep the time of day across
 * daylight saving changes.
 */
public class DateUtils {

    private static final long MINUTE_MILLIS = 60 * 1000L;
    /**
     * A day here is always 24 hours, so daysBetween counts elapsed spans, not calendar days.
     */
    private static final long DAY_MILLIS = 24 * 60 * MINUTE_MILLIS;
    /** A record older than this many minutes no longer counts as current. */
    private static final int RECENT_MINUTES = 3;

    public static Date now() {
        return new Date();
    }

    /**
     * The current UTC wall-clock time, expressed as a date in the device time zone.
     */
    public static Date utcNow() {
        return parseUtc(now());
    }

    /**
     * Shifts a device-time date by the zone offset, so its local fields show the UTC time: 12:00
     * in Warsaw in winter becomes 11:00.
     */
    public static Date parseUtc(Date date) {
        // getOffset is taken at that instant and includes daylight saving: 12:00 in Warsaw in
        // summer becomes 10:00. The result is a different instant, only good for reading its
        // fields.
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }

    /**
     * Parses a date written with the device's date format (as formatWithLocalPattern writes it);
     * the result is at midnight. Returns null when the text does not parse.
     */
    public static Date parseLocalDate(Context ctx, String text) {
        try {
            // startOfDay clears any time part, leaving local midnight.
            return startOfDay(DateFormat.getDateFormat(ctx).parse(text));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Parses a time written with the device's time format (as formatTimeLocal writes it). Returns
     * null when the text does not parse.
     */
    public static Date parseLocalTime(Context ctx, String text) {
        try {
            // Only the time fields carry meaning. The date part is the parser's default day.
            return DateFormat.getTimeFormat(ctx).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date add(Date date, int field, int amount) {
        // Calendar in the default zone: one day across a daylight-saving change keeps the clock
        // time, so the step can be 23 or 25 hours.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addSeconds(Date date, long seconds) {
        // Fixed milliseconds, unlike addDays: 3600 s is always exactly one hour.
        return new Date(date.getTime() + seconds * 1000L);
    }

    public static Date addMinutes(Date date, int minutes) {
        // The multiplication by MINUTE_MILLIS is done in long, so a large int minutes count cannot
        // overflow.
        return new Date(date.getTime() + minutes * MINUTE_MILLIS);
    }

    public static Date addHours(Date date, int hours) {
        // hours * 60 is computed in int first, which stays exact up to about 35 million hours.
        return new Date(date.getTime() + hours * 60 * MINUTE_MILLIS);
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DATE, days);
    }

    public static Date addMonths(Date date, int months) {
        // Calendar clamps to the month's last day: 31 January plus one month gives 28 or 29
        // February.
        return add(date, Calendar.MONTH, months);
    }

    public static void clearTime(Calendar calendar) {
        // HOUR_OF_DAY rather than HOUR, so afternoon times also go to 00:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        clearTime(calendar);
        return calendar.getTime();
    }

    public static Date startOfToday() {
        return startOfDay(now());
    }

    /**
     * Moves a Saturday or Sunday forward to the following Monday, keeping the time of day; any
     * other day is returned unchanged.
     */
    public static Date toMonday(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        if (weekday == Calendar.SATURDAY) {
            // Saturday plus two days and Sunday plus one both land on Monday.
            calendar.add(Calendar.DATE, 2);
        } else if (weekday == Calendar.SUNDAY) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTime();
    }

    /**
     * Midnight on the first day of the date's month.
     */
    public static Date firstOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        clearTime(calendar);
        calendar.set(Calendar.DATE, 1);
        return calendar.getTime();
    }

    public static Date firstDayOfCurrentMonth() {
        return firstOfMonth(now());
    }

    /**
     * Whole minutes from second to first, truncated toward zero: negative when first is earlier.
     */
    public static long minutesBetween(Date first, Date second) {
        // Integer division truncates toward zero: 90 s gives 1 and -90 s gives -1.
        return (first.getTime() - second.getTime()) / MINUTE_MILLIS;
    }

    /**
     * Length of the span between the two dates in minutes, with the fraction, whatever their
     * order.
     */
    public static double minutesBetweenExact(Date first, Date second) {
        // Absolute value, so 90 s in either order gives 1.5.
        return Math.abs(first.getTime() - second.getTime()) / (double) MINUTE_MILLIS;
    }

    /**
     * Whole 24-hour periods from second to first, truncated toward zero: negative when first is
     * earlier.
     */
    public static long daysBetween(Date first, Date second) {
        // Across a daylight-saving change, consecutive calendar days can be 23 hours apart and
        // give 0.
        return (first.getTime() - second.getTime()) / DAY_MILLIS;
    }

    /**
     * Length of the span between the two dates in 24-hour periods, with the fraction, whatever
     * their order.
     */
    public static double daysBetweenExact(Date first, Date second) {
        return Math.abs(first.getTime() - second.getTime()) / (double) DAY_MILLIS;
    }

    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Year and day of year must both match, so the same date in different years is not the
        // same day.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when day falls on the same calendar day as reference or on the day after it.
     */
    public static boolean isSameOrNextDay(Date day, Date reference) {
        // The next day comes from Calendar, so a daylight-saving change does not shift it.
        return isSameDay(day, reference) || isSameDay(day, addDays(reference, 1));
    }

    public static boolean isFirstOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH) == 1;
    }

    /**
     * True when the record has a time at most RECENT_MINUTES before now.
     */
    public static boolean isRecent(ClientRecData rec) {
        // 3 * 60000 = 180000 ms. A record time in the future also counts, since the difference is
        // then negative.
        return rec != null && rec.RecTime != null
                && now().getTime() - rec.RecTime.getTime() <= RECENT_MINUTES * MINUTE_MILLIS;
    }

    /**
     * Zero-based, January is 0.
     */
    public static int getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH);
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Name of a zero-based month from the app's semicolon-separated months_names string.
     */
    public static String getMonthName(Context ctx, int month) {
        // month indexes the split list directly, so months_names needs twelve entries, and a month
        // outside 0 to 11 throws.
        return ctx.getString(AppResources.StringRes.months_names).split(";")[month];
    }

    public static String formatWithPattern(Date date, String pattern) {
        // A new formatter on each call, so no instance is shared between callers. Month and
        // weekday names follow the default locale.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The date alone, in the device's date format.
     */
    public static String formatWithLocalPattern(Context ctx, Date date) {
        return DateFormat.getDateFormat(ctx).format(date);
    }

    /**
     * The time alone, in the device's 12 or 24 hour format.
     */
    public static String formatTimeLocal(Context ctx, Date date) {
        return DateFormat.getTimeFormat(ctx).format(date);
    }

    /**
     * Hours and minutes, e.g. "08:05"; empty for a null date.
     */
    public static String formatTime(Date date) {
        // HH is the 24-hour clock, so 20:05 stays "20:05".
        return date != null ? formatWithPattern(date, "HH:mm") : "";
    }

    public static String formatDateWithoutYear(Context ctx, long millis) {
        return android.text.format.DateUtils.formatDateTime(ctx, millis,
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_NO_YEAR);
    }

    /**
     * Date with the year and the time, e.g. "March 5, 2018, 14:30".
     */
    public static String formatDateTime(Context ctx, Date date) {
        return android.text.format.DateUtils.formatDateTime(ctx, date.getTime(),
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR
                        | android.text.format.DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Numeric date without the year and the time, e.g. "3/5, 14:30".
     */
    public static String formatDateTimeCompact(Context ctx, Date date) {
        return android.text.format.DateUtils.formatDateTime(ctx, date.getTime(),
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_NUMERIC_DATE
                        | android.text.format.DateUtils.FORMAT_NO_YEAR | android.text.format.DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * The time alone for a date today; for another day the date, followed by the time when
     * withTime is set.
     */
    public static String formatRelativeTime(Context ctx, Date date, boolean withTime) {
        // For today only the time is shown, whatever withTime says.
        if (isSameDay(date, now())) {
            return formatTimeLocal(ctx, date);
        }
        int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
        if (withTime) {
            flags |= android.text.format.DateUtils.FORMAT_SHOW_TIME;
        }
        return android.text.format.DateUtils.formatDateTime(ctx, date.getTime(), flags);
    }

    /**
     * Relative day with the time, e.g. "Yesterday, 14:30"; dates over a week old show the date.
     */
    public static String formatRelativeLong(Context ctx, Date date) {
        // With DAY_IN_MILLIS the output says "Yesterday" rather than a number of hours ago. Past
        // WEEK_IN_MILLIS it shows an absolute date.
        return android.text.format.DateUtils.getRelativeDateTimeString(ctx, date.getTime(),
                android.text.format.DateUtils.DAY_IN_MILLIS, android.text.format.DateUtils.WEEK_IN_MILLIS, 0).toString();
    }

    public static String formatShortDateTime(Date date) {
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(date);
    }

    public static String formatLongDate(Date date) {
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(date);
    }

    /**
     * Weekday name with the day and month, e.g. "Monday, 5 March".
     */
    public static String formatDayWithWeekday(Date date) {
        return formatWithPattern(date, "EEEE, d MMMM");
    }

    /**
     * Weekday name, abbreviated ("Mon") when shortName is set, otherwise in full ("Monday").
     */
    public static String formatDayName(Date date, boolean shortName) {
        return formatWithPattern(date, shortName ? "EEE" : "EEEE");
    }

    /**
     * A period whose ends both fall at midnight is shown as days, the end day being the last one
     * included: one date for a single day, else "first - last". Any other period shows date and
     * time at both ends, and only the time at the end when both fall on the same day.
     */
    public static String formatRange(Date from, Date to) {
        // The end is exclusive, and to.after(from) keeps an empty or reversed midnight period out
        // of the day form. 5 March 00:00 to 6 March 00:00 shows 5 March alone.
        if (from.equals(startOfDay(from)) && to.equals(startOfDay(to)) && to.after(from)) {
            // The day before the exclusive end is the last day included: an end of 8 March shows
            // up to 7 March.
            Date last = addDays(to, -1);
            return isSameDay(from, last) ? formatLongDate(from) : formatLongDate(from) + " - " + formatLongDate(last);
        }
        // When from and to fall on the same day, only the end's time is written after the dash.
        return formatShortDateTime(from) + " - " + (isSameDay(from, to)
                ? java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(to) : formatShortDateTime(to));
    }

    /**
     * Day and month name with the time, e.g. "5 March 10:00 - 12:30"; the end repeats the day only
     * when it is another day.
     */
    public static String formatRangeWithTimeMonthName(Date from, Date to) {
        String pattern = "d MMMM HH:mm";
        // isSameDay compares calendar days, so 23:00 to 01:00 the next day repeats the date at the
        // end.
        return formatWithPattern(from, pattern) + " - " + formatWithPattern(to, isSameDay(from, to) ? "HH:mm" : pattern);
    }
}
