/*
 * Wraps a ClientStartupDataExtended and reads its AdditionalData payload twice, first as an
 * integer error code and then as an AltTaxiUserData. A reading that fails leaves its result at the
 * default, 0 for the code and null for the user data, so callers check getErrorCode and
 * getAltTaxiUserData independently.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import pl.cysavo.pda.android.shared.data.ClientStartupDataExtended;
import pl.garbevio.m.comboclientmobile.tools.JsonHelper;

public class AltTaxiStartupData extends ClientStartupDataExtended
{
	private int errorCode = 0;
	private AltTaxiUserData altTaxiUserData = null;

	public AltTaxiStartupData( ClientStartupDataExtended clientStartupData )
	{
		super( clientStartupData );

		try
		{
			// If the payload is user data rather than a number, or is null, errorCode stays 0.
			Integer code = JsonHelper.fromJson( AdditionalData, Integer.class );
			errorCode = code != null ? code : 0;
		}
		catch ( UnsupportedEncodingException | JsonSyntaxException e )
		{
			errorCode = 0;
		}
		try
		{
			altTaxiUserData = JsonHelper.fromJson( AdditionalData, AltTaxiUserData.class );
		}
		catch ( UnsupportedEncodingException e )
		{
			altTaxiUserData = null;
		}
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public AltTaxiUserData getAltTaxiUserData()
	{
		return altTaxiUserData;
	}
}
