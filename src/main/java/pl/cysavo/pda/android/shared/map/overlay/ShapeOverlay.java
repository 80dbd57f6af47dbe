/*
 * Shape drawn from a list of points, with a stroke colour and a width looked up through a Context,
 * and a centre point used to position it.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public interface ShapeOverlay extends MapObject {
	public ArrayList<LatLng> getPoints();

	public int getStrokeColor(Context context);

	public int getWidth(Context context);

	public LatLng getCenterPoint();

	@Override
	public void setSelected(boolean selected);
}
