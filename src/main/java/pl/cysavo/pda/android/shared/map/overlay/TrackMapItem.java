/*
 * Shows a track entry as a marker at its start position, named from getShortStartPosName. The icon
 * and z-index both depend on where the entry lies in a shipment sequence, checked as last, middle
 * (in either form) or first. Subclasses can replace the icon through getIconResource.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;

public class TrackMapItem extends BaseMapItem {
	protected ClientTrackDataExtended trackData;

	public TrackMapItem(ClientTrackDataExtended trackData) {
		this.trackData = trackData;
	}

	protected int getIconResource() {
		// Last is checked before first, so an entry that is both gets cel_mapa. Any middle entry
		// also gets cel_mapa. A first entry gets start_trasy_mapa. Anything else gets
		// parking_mapa, or parking_mapa_niebieski when the entry has a parent.
		return trackData.clientTrackData.isShipmentItemLast() ? AppResources.Drawable2.cel_mapa
				: (!trackData.clientTrackData.isShipmentItemMid(false) && !trackData.clientTrackData.isShipmentItemMid(true) ? (trackData.clientTrackData.isShipmentItemFirst() ? AppResources.Drawable2.start_trasy_mapa : (trackData.parent != null ? AppResources.Drawable2.parking_mapa_niebieski : AppResources.Drawable2.parking_mapa)) : AppResources.Drawable2.cel_mapa);
	}

	public ClientTrackDataExtended getTrackData() {
		return trackData;
	}

	@Override
	public Bitmap getMapImage(Context context) {
		return ResourceCache.getBitmap(context, getIconResource());
	}

	@Override
	public String getName() {
        return trackData.clientTrackData.getShortStartPosName();
	}

	@Override
	public LatLng getPosition() {
		// The start coordinates are integers scaled by a million.
		return new LatLng(trackData.clientTrackData.StartPosLat / 1E6, trackData.clientTrackData.StartPosLon / 1E6);
	}

	@Override
	public int getZIndex() {
		// First entries (101) and middle entries (102) keep a fixed z-index even when selected.
		// Other entries use 100, or just below the integer maximum when selected.
		return trackData.clientTrackData.isShipmentItemFirst() ? 101 : (trackData.clientTrackData.isShipmentItemMid(true) || trackData.clientTrackData.isShipmentItemMid(false) ? 102 : (selected ? Integer.MAX_VALUE - 1 : 100));
	}

}
