/*
 * Saves objects as JSON strings in one private preferences file, keyed by the DataType name, and
 * reads them back with the same Gson date handling.
 */
package pl.garbevio.m.comboclientmobile.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistentDataHelper 
{
	public static final String FILENAME="preferences.xml";
	
	public static enum DataType
	{
		ConfigData, ClientStartupData, RentData, ReservationData
	}
	
	public static void saveData(Context context, DataType type, Object obj)
	{
		SharedPreferences sharedPref = context.getSharedPreferences(FILENAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(type.toString(), JsonHelper.toJson(obj));
		// commit writes synchronously, so the data is stored when saveData returns.
		editor.commit();
	}

	@SuppressWarnings("unchecked")
	public static<T> T loadData(Context context, DataType type, Class<T> clz)
	{
		//get preferences
		SharedPreferences sharedPref = context.getSharedPreferences(FILENAME, context.MODE_PRIVATE);
		String data=sharedPref.getString(type.toString(), "");
		Object obj=null;
		// A missing key reads as an empty string, so loadData returns null and callers must handle
		// that case.
		if(data.length()>0)
			obj=(T)JsonHelper.fromJsonClass(data, clz);
		
		return (T)obj;
	}

	
}
