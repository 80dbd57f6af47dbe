package pl.cysavo.pda.android.shared.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Unix time in whole seconds.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Hours and minutes as "h:mm" (hours are not wrapped at 24), with ":ss" appended when
     * withSeconds is set. Partial units are truncated.
     */
    public static String formatDuration(long millis, boolean withSeconds) {
        // Locale.US keeps ASCII digits whatever the device locale is.
        long totalSeconds = millis / 1000L;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds / 60 % 60;
        // 3,725,000 ms gives "1:02" or "1:02:05". 90,000,000 ms gives "25:00".
        return withSeconds
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, totalSeconds % 60)
                : String.format(Locale.US, "%d:%02d", hours, minutes);
    }

    public static String formatCurrentDate(String pattern) {
        // Uses the device's default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
