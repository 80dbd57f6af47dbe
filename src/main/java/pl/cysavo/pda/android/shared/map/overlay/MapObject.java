/*
 * Shared contract for anything drawn on the map: its stacking order, selection state, whether it
 * has a position, a test against a viewport given as a pair of corners, and visibility for a zoom
 * level.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

public interface MapObject {
	public int getZIndex();

	public boolean isSelectable();

	public boolean isSelected();

	public void setSelected(boolean selected);

	public boolean supportsDynamicMapActions();

	public boolean hasPosition();

	public boolean isInBounds(Pair<LatLng, LatLng> bounds);

	public boolean isVisible(boolean longZoom, int zoom);

	public int visibleFromZoom(boolean longZoom);
}
