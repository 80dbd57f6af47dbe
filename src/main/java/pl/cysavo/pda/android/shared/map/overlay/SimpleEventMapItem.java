/*
 * Map item for a simple event, whose icon is chosen by RuleData from the event's type fields and
 * the current selection. There are two paths: one for events where isExceed is true and one for
 * all other events.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import pl.cysavo.pda.android.shared.data.RuleData;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;

public class SimpleEventMapItem extends BaseMapItem {
	private ClientSimpleEventData event;

	public SimpleEventMapItem(ClientSimpleEventData event) {
		this.event = event;
	}

	private int getIconResource(Context context) {
		// Events where isExceed is true use only EventTypes and RoadSpeedLimit. Other events pass
		// rule and action fields, and the speed passed is RoadSpeedLimit for speeding events and
		// EventSpeed otherwise.
		if (event.isExceed())
			return RuleData.getDrawable(event.EventTypes, event.RoadSpeedLimit, isSelected());
		else
			return RuleData.getDrawable(context, event.Action, event.RuleType,
					event.AnalogConditionValueRelation, event.isSpeedingEvent() ? event.RoadSpeedLimit : event.EventSpeed,
					event.IsCorridorInside, isSelected());
	}

	public ClientSimpleEventData getEvent() {
		return event;
	}

	@Override
	public Bitmap getMapImage(Context context) {
		return ResourceCache.getBitmap(context, getIconResource(context));
	}

	@Override
	public String getName() {
		return event.DisplayedEventName;
	}

	@Override
	public LatLng getPosition() {
		return new LatLng(event.Lat / 1E6, event.Lon / 1E6);
	}

	@Override
	public int getZIndex() {
		// Unselected events where isExceed is false are stacked at 10000, above those where it is
		// true at 1000; either kind goes just below the integer maximum when selected.
		return getEvent().isExceed() ? (selected ? Integer.MAX_VALUE - 1 : 1000) : (selected ? Integer.MAX_VALUE - 1
				: 10000);
	}

}
