/*
 * Describes a circle to draw on the map: its centre and range, a fill colour, an optional stroke
 * and the stroke's width, each looked up through a Context.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

public interface CircleOverlay extends MapObject {
	public LatLng getCenterPoint();

	public double getRange();

	public boolean useStroke();

	public int getFillColor(Context context);

	public int getStrokeColor(Context context);

	public int getStrokeWidth(Context context);
}
