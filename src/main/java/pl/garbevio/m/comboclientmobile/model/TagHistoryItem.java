/*
 * Records one tag history entry: an alarm flag, a line class, a list of change descriptions and
 * the time of the change.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;
import java.util.Date;

public class TagHistoryItem
{
	public boolean Alarm;
	public String LineClass;
	public ArrayList<String> ChangeInfoList;
	public Date ChangDateTime=new Date();
	
	public TagHistoryItem(boolean alarm, String lineClass, ArrayList<String> changeInfoList, Date changDateTime)
	{
		Alarm=alarm;
		LineClass=lineClass;
		ChangeInfoList=changeInfoList;
		ChangDateTime=changDateTime;
	}
	
	
		
}
