/*
 * Availability window of one object, ordered by start time and then by stop time.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.util.Date;

public class ObjAvailabilityData implements Comparable
{
	public int ObjId;
	public Date StartTime;
	public Date StopTime;

	@Override
	public int compareTo( Object another )
	{
		ObjAvailabilityData another1 = (ObjAvailabilityData)another;
		// An earlier start sorts first. Equal starts fall back to stop time, so 10:00–11:00 sorts
		// before 10:00–12:00.
		int comparation = StartTime.compareTo( another1.StartTime );
		if ( comparation == 0 )
		{
			return StopTime.compareTo( another1.StopTime );
		}
		return comparation;
	}

	@Override
	public String toString()
	{
		return ObjId + ", " + StartTime + " - " + StopTime;
	}
}
