/*
 * Draws a polyline from a list of points, changing its colour and width depending on whether it is
 * selected or marked thick. The bounding box from getBounds is reused for the centre point and the
 * viewport overlap test, so both need points to be set. Selection is kept locally and affects
 * colour, width and z-index.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import android.content.Context;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import pl.cysavo.pda.android.shared.helpers.DisplayUtils;

public class PathOverlay implements ShapeOverlay {
	private boolean selectable = true;
	private boolean selected = false;
	private boolean thick = false;
	private int width = 0;
	private int selectedColor;
	private int color;
	private ArrayList<LatLng> points;

	public PathOverlay(ArrayList<LatLng> points, boolean selectable, int selectedColor, int color) {
		setPoints(points);
		setSelectable(selectable);
		this.selectedColor = selectedColor;
		this.color = color;
	}

	protected int getDefaultWidth(Context context) {
		return DisplayUtils.isHighDensity(context) ? 28 : 12;
	}

	/**
	 * Returns null when no list is set. An empty list leaves the starting values in place, which
	 * gives an inverted box from (-90, 180) to (90, -180).
	 */
	public Pair<LatLng, LatLng> getBounds() {
		if (points == null)
			return null;

		double minLat = 90, minLng = 180, maxLat = -90, maxLng = -180;
		for (LatLng track : points) {
			if (track.latitude < minLat)
				minLat = track.latitude;
			if (track.longitude < minLng)
				minLng = track.longitude;
			if (track.latitude > maxLat)
				maxLat = track.latitude;
			if (track.longitude > maxLng)
				maxLng = track.longitude;
		}

		// The result uses the same corner order as BaseMapItem.isInBounds, north-west then
		// south-east; points (52, 20) and (51, 21) give (52, 20) and (51, 21).
		return new Pair<LatLng, LatLng>(new LatLng(maxLat, minLng), new LatLng(minLat, maxLng));
	}

	public void setPoints(ArrayList<LatLng> points) {
		this.points = points;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	protected int getThickWidth(Context context) {
		return DisplayUtils.isHighDensity(context) ? 14 : 6;
	}

	public void setThick(boolean thick) {
		this.thick = thick;
	}

	protected int getSelectedWidth(Context context) {
		return DisplayUtils.isHighDensity(context) ? 32 : 16;
	}

	@Override
	public LatLng getCenterPoint() {
		Pair<LatLng, LatLng> bounds = getBounds();
		// Midpoint of the bounding box rather than the average of the points; the corners (52, 20)
		// and (51, 21) give (51.5, 20.5).
		return new LatLng((bounds.first.latitude + bounds.second.latitude) / 2, (bounds.first.longitude + bounds.second.longitude) / 2);
	}

	@Override
	public ArrayList<LatLng> getPoints() {
		return points;
	}

	@Override
	public int getStrokeColor(Context context) {
		return isSelected() ? selectedColor : color;
	}

	@Override
	public int getWidth(Context context) {
		// A positive width wins, then thick, then selected, then the default, so on a high-density
		// screen a selected path that is not thick is 32 wide.
		return width > 0 ? width : (thick ? getThickWidth(context) : (selected ? getSelectedWidth(context) : getDefaultWidth(context)));
	}

	@Override
	public int getZIndex() {
		// Thick paths are stacked lowest at 0, and a selected path at 2 sits above unselected ones
		// at 1.
		return thick ? 0 : (selected ? 2 : 1);
	}

	@Override
	public boolean hasPosition() {
		return points != null && points.size() > 0;
	}

	@Override
	public boolean isInBounds(Pair<LatLng, LatLng> bounds) {
		Pair<LatLng, LatLng> tbounds = getBounds();

		// Overlap test between the viewport and the path's box; the inequalities are strict, so
		// boxes that only share an edge count as outside.
		return bounds.first.latitude > tbounds.second.latitude
				&& bounds.second.latitude < tbounds.first.latitude
				&& bounds.first.longitude < tbounds.second.longitude
				&& bounds.second.longitude > tbounds.first.longitude;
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
