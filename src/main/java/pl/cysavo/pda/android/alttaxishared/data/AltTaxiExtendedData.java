/*
 * Builds rent state from an optional JSON string: when the object has a "CurrentRent" key, that
 * key's string value goes through JsonHelper into a RentData. A null input, a missing key or a
 * parse or encoding failure leaves currentRent null, and failures only print a stack trace.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import pl.garbevio.m.comboclientmobile.tools.JsonHelper;

public class AltTaxiExtendedData
{
	public RentData currentRent;

	public AltTaxiExtendedData( String data )
	{
		if( data != null )
		{
			try
			{
				JSONObject jsonObject = new JSONObject( data );
				if( jsonObject.has( "CurrentRent" ) )
				{
					currentRent = JsonHelper.fromJson( jsonObject.getString( "CurrentRent" ), RentData.class );
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			catch ( UnsupportedEncodingException e )
			{
				e.printStackTrace();
			}
		}
	}
}
