/*
 * Wraps one track together with its samples, events and exceedances, and shipment items, plus
 * client-side tree and display state. subTracks and parent form a hierarchy that starts empty and
 * unlinked, since nothing in this class fills them. The optimal fields hold a separately computed
 * route with its time and distance. Route points are built from samples with a valid fix that are
 * not marked calc-deleted. Id, search and text all delegate to the wrapped ClientTrackData.
 */
package pl.cysavo.pda.android.shared.data;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import pl.garbevio.m.comboclientmobile.base.Searchable;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;
import pl.garbevio.m.comboclientmobile.model.ClientTrackData;
import pl.garbevio.m.comboclientmobile.model.ShipmentItem;

public class ClientTrackDataExtended implements Searchable {
	public static final ClientTrackDataExtendedTimeComparator TIME_COMPARATOR = new ClientTrackDataExtendedTimeComparator();

	/**
	 * Fixed at construction and exposed only through isFirst and isLast.
	 */
	private boolean first, last;

	public ClientTrackData clientTrackData;
	public ArrayList<ClientRecData> recs;
	public ArrayList<ClientTrackDataExtended> subTracks;

	public ArrayList<ClientSimpleEventData> eventsAndExceeds;
	public ArrayList<ShipmentItem> shipmentItems;

	public ArrayList<LatLng> optimalRoute;
	public double optimalTimeInSeconds;
	public double optimalDistanceInMeters;

	public boolean isSelected;
	public boolean isExpanded;

	public ClientTrackDataExtended parent;

	public ClientTrackDataExtended(ClientTrackData clientTrackData, ArrayList<ClientSimpleEventData> eventsAndExceeds, ArrayList<ClientRecData> recs, ArrayList<ShipmentItem> shipmentItems, boolean first, boolean last) {
		this.clientTrackData = clientTrackData;
		this.eventsAndExceeds = eventsAndExceeds;
		this.recs = recs;
		this.shipmentItems = shipmentItems;

		this.subTracks = new ArrayList<ClientTrackDataExtended>();
		this.parent = null;

		this.first = first;
		this.last = last;
	}
	
	/**
	 * Counts entries that are not exceedances, and getExceedsCount counts the rest, so the two sum
	 * to the list size. A null or empty list gives 0 for both.
	 */
	public int getEventsCount() {
		int result = 0;

		if(eventsAndExceeds == null || eventsAndExceeds.size() == 0)
			return result;

		for(ClientSimpleEventData simpleEventData : eventsAndExceeds) {
			if( ! simpleEventData.isExceed()) {
				result++;
			}
		}

		return result;
	}

	public int getExceedsCount() {
		int result = 0;

		if(eventsAndExceeds == null || eventsAndExceeds.size() == 0)
			return result;

		for(ClientSimpleEventData simpleEventData : eventsAndExceeds) {
			if(simpleEventData.isExceed()) {
				result++;
			}
		}

		return result;
	}

	@Override
	public long getId() {
		return clientTrackData.getId();
	}

	/**
	 * Converts coordinates from millionths of a degree and keeps sample order. Samples without a
	 * valid fix or marked calc-deleted are left out.
	 */
	public ArrayList<LatLng> getRoute() {
		ArrayList<LatLng> route = new ArrayList<LatLng>();

		for(ClientRecData clientRecData : recs)
			if(clientRecData.isGpsValid() && ! clientRecData.isCalcDeleted())
				route.add(new LatLng(clientRecData.Lat / 1e6, clientRecData.Lon / 1e6));

		return route;
	}

	public boolean hasSubTracks() {
		return subTracks != null && subTracks.size() > 0;
	}

	/**
	 * Stops at the first sub-track whose track data is a trace; an empty list gives false.
	 */
	public boolean hasTraceSubTracks() {
		boolean result = false;

		for(ClientTrackDataExtended subEx : subTracks)
			if(subEx.clientTrackData.isTrace()) {
				result = true;
				break;
			}

		return result;
	}

	public boolean isFirst() {
		return first;
	}

	public boolean isLast() {
		return last;
	}

	@Override
	public boolean meetsCondition(CharSequence condition) {
		return clientTrackData.meetsCondition(condition);
	}

	@Override
	public String toString() {
		return clientTrackData.toString();
	}

}
