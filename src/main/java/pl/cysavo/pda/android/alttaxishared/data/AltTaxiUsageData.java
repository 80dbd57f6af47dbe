/*
 * Plain holder for one usage record with app name, device GUID, position, distance and time.
 * AltTaxiApplication builds one through the full constructor and sends it when the app goes to the
 * background.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.util.Date;

public class AltTaxiUsageData
{
	public String AppName;
	public String DeviceGuid;
	double latitude;
	double longitude;
	double distance;
	Date timestamp;

	public AltTaxiUsageData()
	{
	}

	public AltTaxiUsageData(
			String appName, String deviceGuid, double latitude, double longitude, double distance, Date timestamp )
	{
		AppName = appName;
		DeviceGuid = deviceGuid;

		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.timestamp = timestamp;
	}
}
