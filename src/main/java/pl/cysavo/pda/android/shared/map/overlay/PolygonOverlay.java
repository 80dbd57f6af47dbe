/*
 * Shape overlay that is also filled, adding a fill colour and whether to draw the outline.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import android.content.Context;

public interface PolygonOverlay extends ShapeOverlay {
	public boolean useStroke();

	public int getFillColor(Context context);
}
