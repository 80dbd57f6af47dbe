/*
 * States whether reservable objects exist and carries the suggested reservation slots as
 * DateRanges.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.util.ArrayList;

import pl.garbevio.m.comboclientmobile.model.DateRange;

public class ObjsReservabilityData
{
	public boolean AreReservableObjs;
	public ArrayList<DateRange> SuggestedReservationSlots;

	public ArrayList<AvailableSlotData> getAvailableSlots()
	{
		// Wraps each suggested range in a new AvailableSlotData, keeping the order. A null list
		// gives an empty result rather than null.
		ArrayList<AvailableSlotData> result = new ArrayList<>();
		if ( SuggestedReservationSlots != null )
		{
			for ( DateRange dateRange : SuggestedReservationSlots )
			{
				result.add( new AvailableSlotData( dateRange ) );
			}
		}
		return result;
	}
}
