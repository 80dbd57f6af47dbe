/*
 * Circle area rule built from a stored event: the center comes from the event's coordinates in
 * millionths of a degree, and the radius is the absolute EventDist. A GeoArea is computed once in
 * the constructor so isInBounds can test overlap with the visible map box, and the stroke is 8
 * wide on high-density screens, else 4.
 */
package pl.cysavo.pda.android.shared.data;

import android.content.Context;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import pl.cysavo.pda.android.shared.helpers.DisplayUtils;
import pl.cysavo.pda.android.shared.helpers.GeoUtils;
import pl.cysavo.pda.android.shared.geo.model.GeoArea;
import pl.cysavo.pda.android.shared.geo.model.GeoBox;
import pl.cysavo.pda.android.shared.map.overlay.CircleOverlay;
import pl.garbevio.m.comboclientmobile.model.DbEventData;

public class CircleAreaRuleData extends AreaRuleData implements CircleOverlay {

	private LatLng centerPoint;
	private GeoArea circle;

	public CircleAreaRuleData(DbEventData event) {
		super(event);
		// E.g. EventLatitude 52229600 becomes 52.2296 degrees.
		this.centerPoint = new LatLng(event.EventLatitude / 1000000d, event.EventLongitude / 1000000d);
		this.circle = new GeoArea(centerPoint, getRange());
	}

	public static boolean isCircleAreaRuleData(DbEventData event) {
		return 'P' == event.EventType;
	}

	@Override
	public LatLng getCenterPoint() {
		return this.centerPoint;
	}

	@Override
	public double getRange() {
		return Math.abs(this.eventData.EventDist);
	}

	@Override
	public int getStrokeWidth(Context context) {
		return DisplayUtils.isHighDensity(context) ? 8 : 4;
	}

	@Override
	public boolean isInBounds(Pair<LatLng, LatLng> bbox) {
		return GeoUtils.boxesIntersect(circle, new GeoBox(bbox.first, bbox.second));
	}
}
