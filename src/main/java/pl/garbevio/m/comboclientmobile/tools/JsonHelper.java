/*
 * Converts objects to and from JSON with Gson. Each method builds a fresh Gson with
 * DateHelper.DateAdapter registered for Date, so dates are read and written through the same
 * adapter.
 */
package pl.garbevio.m.comboclientmobile.tools;

import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Date;

public class JsonHelper 
{
	public static<T> T fromJsonStream(InputStream response, Type myClass) throws UnsupportedEncodingException
	{
		GsonBuilder gsonb = new GsonBuilder();
	    gsonb.registerTypeAdapter(Date.class, new DateHelper.DateAdapter());
	    // The reader is not closed here, so the caller still owns the stream and must close it.
	    return (T)gsonb.create().fromJson(new InputStreamReader(response, "utf-8"), myClass);
	}
	
	public static<T> T fromJson(String data, Class<T> clz) throws UnsupportedEncodingException
	{
		return fromJsonClass(data, clz);
	}

	public static<T> T fromJsonClass(String data, Class<T> clz)
	{
		GsonBuilder gsonb = new GsonBuilder();
	    gsonb.registerTypeAdapter(Date.class, new DateHelper.DateAdapter());
	    return (T)gsonb.create().fromJson(data, clz);
	}
	
	public static<T> T fromJsonType(String data, Type clzType)
	{
		GsonBuilder gsonb = new GsonBuilder();
	    gsonb.registerTypeAdapter(Date.class, new DateHelper.DateAdapter());
	    // Use this for generic targets such as a typed list, whose Type a plain Class cannot
	    // express.
	    return (T)gsonb.create().fromJson(data, clzType);
	}
	
	public static String toJson(Object clz)
	{
		GsonBuilder gsonb = new GsonBuilder();
	    gsonb.registerTypeAdapter(Date.class, new DateHelper.DateAdapter());
	    // By Gson's default, null fields are left out of the output and come back as field
	    // defaults when the JSON is read.
	    return gsonb.create().toJson(clz);
	}
	
}
