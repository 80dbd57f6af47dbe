/*
 * Holds a duration both as components and as totals. toString formats only the days, hours,
 * minutes and seconds.
 */
package pl.garbevio.m.comboclientmobile.model;

public class TimeSpan
{
	public int Days;
	public int Hours;
	public int Minutes;
	public int Seconds;
	public int Milliseconds;
	public long Ticks;

	public double TotalDays;
	public double TotalHours;
	public double TotalMinutes;
	public double TotalSeconds;
	public double TotalMilliseconds;

	public String toString()
	{
		// Example: Days=1, Hours=5, Minutes=0, Seconds=7 gives "1.05:00:07". Zero or negative
		// components print as 00, and the day part appears only when Days is positive.
		String ret = "";
		if(Days>0)
			ret+=Days+".";
		ret+=(Hours>0)?String.format("%02d",Hours):"00";
		ret+=":";
		ret+=(Minutes>0)?String.format("%02d",Minutes):"00";
		ret+=":";
		ret+=(Seconds>0)?String.format("%02d",Seconds):"00";
		return ret;
	}

}
