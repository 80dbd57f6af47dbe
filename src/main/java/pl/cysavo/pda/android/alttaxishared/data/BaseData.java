/*
 * Serializable base location with name, address, description, coordinates, cost and range,
 * searchable by name.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.io.Serializable;

import pl.garbevio.m.comboclientmobile.base.Searchable;

public class BaseData implements Serializable, Searchable
{
	public int Id;
	public String Name;
	public String Address;
	public String Description;
	public double Lat;
	public double Lon;
	public double Cost;
	public int Range;

	@Override
	public long getId()
	{
		return Id;
	}

	@Override
	public boolean meetsCondition( CharSequence charSequence )
	{
		// Case-insensitive substring match on Name, e.g. "cent" matches "City Centre". A null Name
		// throws NullPointerException.
		return Name.toLowerCase().contains( charSequence.toString().toLowerCase() );
	}
}
