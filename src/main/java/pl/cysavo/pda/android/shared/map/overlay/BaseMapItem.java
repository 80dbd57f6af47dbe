/*
 * Supplies the default behaviour shared by the point-style map items: selection and selectability
 * are kept in two fields, there is no extra area (colour 0, range 0), the item is always visible
 * with no zoom threshold (-1), and dynamic map actions are enabled. Subclasses provide position,
 * name, image and z-index, and both hasPosition and isInBounds depend on their getPosition.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

abstract public class BaseMapItem implements MapItem {
	protected boolean selected;
	protected boolean selectable = true;

	public BaseMapItem() {
		super();
	}

	@Override
	public int getAdditionalAreaColorResId() {
		return 0;
	}

	@Override
	public int getAdditionalAreaRange() {
		return 0;
	}

	@Override
	public boolean hasPosition() {
		return getPosition() != null;
	}

	@Override
	public boolean isInBounds(Pair<LatLng, LatLng> bounds) {
		LatLng position = getPosition();
		if (position == null)
			return false;
		else {
			// Edges count as inside; bounds.first is the north-west corner and bounds.second the
			// south-east one, so with first (52, 20) and second (51, 21) a point at (51.5, 20.5)
			// is inside.
			return position.longitude >= bounds.first.longitude && position.longitude <= bounds.second.longitude
					&& position.latitude <= bounds.first.latitude && position.latitude >= bounds.second.latitude;
		}
	}

	@Override
	public boolean isSelectable() {
		return selectable;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public boolean isVisible(boolean longZoom, int zoom) {
		return true;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean supportsDynamicMapActions() {
		return true;
	}

	@Override
	public int visibleFromZoom(boolean longZoom) {
		return -1;
	}

}
