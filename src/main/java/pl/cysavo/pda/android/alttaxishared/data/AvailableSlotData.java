/*
 * Wraps a DateRange's start and stop time as a slot with a per-instance selected flag, and renders
 * itself as a formatted date range through DateUtils.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.util.Date;

import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.garbevio.m.comboclientmobile.model.DateRange;

public class AvailableSlotData
{
	public Date StartTime;
	public Date StopTime;

	private boolean selected = false;

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected( boolean selected )
	{
		this.selected = selected;
	}

	public AvailableSlotData( DateRange dateRange )
	{
		// Takes the range's two Date references. The DateRange object itself is not kept.
		this.StartTime = dateRange.StartTime;
		this.StopTime = dateRange.StopTime;
	}

	@Override
	public String toString()
	{
		return DateUtils.formatRangeWithTimeMonthName( StartTime, StopTime );
	}
}
