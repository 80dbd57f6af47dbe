package pl.garbevio.client.comboclientmobile.engine;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class DateJsonAdapter implements JsonDeserializer, JsonSerializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return deserializeDate(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeDate((Date) src, typeOfSrc, context);
    }

    /**
     * Tried in order and the first parse that succeeds wins, so broader patterns must come after
     * stricter ones. The first entry is also the only output format.
     */
    private static final String DATE_FORMATS[] = {
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXX", // fraction and offset, +hh:mm
        "yyyy-MM-dd'T'HH:mm:ss",            // no time zone
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS",
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSS",

        "EEE MMM dd HH:mm:ss z yyyy",
        "MM/dd/yyyy HH:mm:ss aaa",
        "MMM d',' yyyy H:mm:ss a",

        "yyyy-MM-dd",
        "HH:mm:ss"                          // time only
    };

    public JsonElement serializeDate(Date date, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(
            new SimpleDateFormat(DATE_FORMATS[0]).format(date));
    }

    public Date deserializeDate(JsonElement json, Type arg1, JsonDeserializationContext arg2)
        throws
            JsonParseException {
        Date date = null;

        for (String format : DATE_FORMATS) {
            try {
                // A literal "Z" is replaced by "+00:00" before every attempt, so UTC strings are
                // read by the numeric zone pattern and never match the formats that expect a
                // quoted 'Z'. Fractional seconds are cut to three digits, since the S fields read
                // the whole number as milliseconds.
                date =
                    new SimpleDateFormat(format).parse(json.getAsString().replace("Z", "+00:00").replaceFirst("(\\.\\d{3})\\d+", "$1"));
                Log.d("JsonDateDeserializer", "Used format: " + format);
                break;
            } catch (ParseException e) {
            }
        }
        // Null here means no format matched; the message lists every format tried.
        if (date == null) {
            throw new JsonParseException("Unparseable date: \""
                + json.getAsString() + "\". Supported formats: \n"
                + Arrays.toString(DATE_FORMATS));
        }

        return date;
    }
}
