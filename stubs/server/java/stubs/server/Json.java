package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonDeserializer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** JSON and date conventions of the stand-in: Gson with the client's PascalCase field names, dates written as yyyy-MM-dd'T'HH:mm:ssZ. */
final class Json {
    static final String DATE_OUT = "yyyy-MM-dd'T'HH:mm:ssZ";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(format(d)))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (e, t, c) -> parseDate(e.getAsString(), null))
            .create();

    static String format(Date d) { return new SimpleDateFormat(DATE_OUT).format(d); }

    /** Builds an object from key/value pairs; values go through GSON (null values are left out). */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+\\- ]\\d{2}:?\\d{2})?");
    private static final Pattern DMY = Pattern.compile("(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");

    /**
     * Reads a date leniently: yyyy-MM-dd['T'| ]HH:mm[:ss[.fff]] with an optional zone (Z, +hhmm,
     * +hh:mm, or a space where an unencoded '+' was), dd.MM.yyyy [HH:mm[:ss]], or epoch millis.
     * Without a zone the time is local to tz (the request's timeZoneId) or to the server.
     */
    static Date parseDate(String s, TimeZone tz) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty() || s.equals("null")) return null;
        if (s.matches("-?\\d{9,}")) return new Date(Long.parseLong(s));
        Matcher m = ISO.matcher(s);
        int y, mo, d;
        String zone = null;
        if (m.matches()) {
            y = Integer.parseInt(m.group(1)); mo = Integer.parseInt(m.group(2)); d = Integer.parseInt(m.group(3));
            zone = m.group(8);
        } else {
            m = DMY.matcher(s);
            if (!m.matches()) throw StandInServer.err(-1);
            d = Integer.parseInt(m.group(1)); mo = Integer.parseInt(m.group(2)); y = Integer.parseInt(m.group(3));
        }
        TimeZone z = tz != null ? tz : TimeZone.getDefault();
        if (zone != null) {
            zone = zone.replace(":", "");
            z = zone.equals("Z") ? TimeZone.getTimeZone("UTC")
                    : TimeZone.getTimeZone("GMT" + (zone.charAt(0) == '-' ? "-" : "+") + zone.substring(1, 3) + ":" + zone.substring(3, 5));
        }
        Calendar c = Calendar.getInstance(z);
        c.clear();
        c.set(y, mo - 1, d, num(m.group(4)), num(m.group(5)), num(m.group(6)));
        if (m.groupCount() >= 7 && m.group(7) != null && m.pattern() == ISO)
            c.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        return c.getTime();
    }

    private static int num(String s) { return s == null ? 0 : Integer.parseInt(s); }

    /** The zone named by a timeZoneId query value (IANA or Windows-like ids the JDK knows), else null. */
    static TimeZone zone(String id) {
        if (id == null) return null;
        TimeZone z = TimeZone.getTimeZone(id);
        return z.getID().equals("GMT") && !id.startsWith("GMT") && !id.equals("UTC") ? null : z;
    }
}
