/*
 * Point item placed on the map at one position, with a display name, a bitmap built through a
 * Context, and an optional surrounding area given by a colour resource and a range.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public interface MapItem extends MapObject {
	public LatLng getPosition();

	public String getName();

	public Bitmap getMapImage(Context context);

	public int getAdditionalAreaColorResId();

	public int getAdditionalAreaRange();
}
