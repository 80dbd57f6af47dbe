/*
 * Describes one numbered section of a track: its stop flags, its optimal distance and time, and
 * its records. getRecList merges the records of many sections into one list.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;

public class TrackSection
{
	public boolean IsStop;
	public boolean IsStopWithDistance;
	public int TrackSectionNo;
	public double OptimalDistanceInMeters;
	public double OptimalTimeInSeconds;
	public long TrackId;

	public ArrayList<ClientRecData> recs;

	
	public static ArrayList<ClientRecData> getRecList(ArrayList<TrackSection> trackSection)
	{
		
		ArrayList<ClientRecData> ret = new ArrayList<ClientRecData>();
		for(TrackSection section : trackSection)
		{
			// Null sections and sections without records are skipped, and the order of sections
			// and records is kept. A null list argument throws.
			if(section==null || section.recs==null) continue;
			for (ClientRecData rec : section.recs) 
			{
				ret.add(rec);
			}
		}
		return ret;
	}

}
