/*
 * Map item for a shipment item, shown with a fixed place icon and titled with the item's Title. A
 * range area is drawn around its position using the shipment_item_range colour.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.garbevio.m.comboclientmobile.model.ShipmentItem;

public class ShipmentItemMapItem extends BaseMapItem {
	protected ShipmentItem shipmentItem;

	public ShipmentItemMapItem(ShipmentItem shipmentItem) {
		this.shipmentItem = shipmentItem;
	}

	@Override
	public int getAdditionalAreaColorResId() {
		return AppResources.Color2.shipment_item_range;
	}

	@Override
	public int getAdditionalAreaRange() {
		// The area range comes straight from the shipment item, so a value of 0 leaves no area.
		return shipmentItem.Range;
	}

	@Override
	public Bitmap getMapImage(Context context) {
		return ResourceCache.getBitmap(context, AppResources.Drawable2.ic_place_blue_144px_with_margin);
	}

	@Override
	public String getName() {
		return shipmentItem.Title;
	}

	@Override
	public LatLng getPosition() {
		// Coordinates are integers scaled by a million, as in the other items.
		return new LatLng(shipmentItem.Latitude / 1E6, shipmentItem.Longitude / 1E6);
	}

	@Override
	public int getZIndex() {
		// Sits at 100 above GPS positions and tracks, and rises to just below the integer maximum
		// when selected.
		return selected ? Integer.MAX_VALUE - 1 : 100;
	}
}
