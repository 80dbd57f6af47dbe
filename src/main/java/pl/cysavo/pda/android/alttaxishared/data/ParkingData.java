/*
 * Map marker for a parking place, drawn with the small parking bitmap from the resource cache,
 * shown from zoom 12 whatever small is, and placed at z-index 0.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import pl.cysavo.pda.android.alttaxishared.AppResources;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.map.overlay.BaseMapItem;

public class ParkingData extends BaseMapItem
{
	/**
	 * Coordinates are integers in millionths of a degree.
	 */
	public int Lat;
	public int Lon;
	public String Name;

	private LatLng position = null;

	@Override
	public LatLng getPosition()
	{
		if ( position == null )
		{
			// Converts and caches on the first call, e.g. Lat 52229676 becomes 52.229676. Later
			// changes to Lat or Lon are not picked up after that.
			position = new LatLng( Lat / 1E6, Lon / 1E6 );
		}
		return position;
	}

	@Override
	public String getName()
	{
		return Name;
	}

	@Override
	public int visibleFromZoom( boolean small )
	{
		return 12;
	}

	@Override
	public Bitmap getMapImage( Context context )
	{
		return ResourceCache.getBitmap( context, AppResources.DrawableRes.parking_small );
	}

	@Override
	public int getZIndex()
	{
		return 0;
	}
}
