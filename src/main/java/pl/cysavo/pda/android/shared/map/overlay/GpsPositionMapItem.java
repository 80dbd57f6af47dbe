/*
 * Shows a received GPS record as a marker whose icon follows the record's heading and speed and
 * switches to a highlighted set when selected. The name combines the speed with a unit string
 * loaded from the activity's resources. An accuracy circle is drawn only for selected records with
 * poor accuracy. Unselected markers stay hidden below a zoom threshold, while a selected marker is
 * always shown on top.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;

public class GpsPositionMapItem extends BaseMapItem {
	private Activity activity;
	protected ClientRecData recData;

	public GpsPositionMapItem(Activity activity, ClientRecData recData) {
		this.activity = activity;
		this.recData = recData;
	}

	private int getIconResource() {
		// At speeds of 5 or less the heading is ignored and the icon without a direction is used.
		if (recData.Speed <= 5)
			return selected ? AppResources.Drawable2.nodirsel_hdpi : AppResources.Drawable2.nodir;
		// Integer division puts the heading into 45-degree sectors that start at 0, so Dir 100
		// gives 2 and the east icon. Values of 360 or more fall through to the icon without a
		// direction.
		switch (recData.Dir / 45) {
			case 0:
				return selected ? AppResources.Drawable2.nsel_hdpi : AppResources.Drawable2.n;
			case 1:
				return selected ? AppResources.Drawable2.nesel_hdpi : AppResources.Drawable2.ne;
			case 2:
				return selected ? AppResources.Drawable2.esel_hdpi : AppResources.Drawable2.e;
			case 3:
				return selected ? AppResources.Drawable2.sesel_hdpi : AppResources.Drawable2.se;
			case 4:
				return selected ? AppResources.Drawable2.ssel_hdpi : AppResources.Drawable2.s;
			case 5:
				return selected ? AppResources.Drawable2.swsel_hdpi : AppResources.Drawable2.sw;
			case 6:
				return selected ? AppResources.Drawable2.wsel_hdpi : AppResources.Drawable2.w;
			case 7:
				return selected ? AppResources.Drawable2.nwsel_hdpi : AppResources.Drawable2.nw;
			default:
				return selected ? AppResources.Drawable2.nodirsel_hdpi : AppResources.Drawable2.nodir;
		}
	}

	public ClientRecData getRecData() {
		return recData;
	}

	@Override
	public int getAdditionalAreaColorResId() {
		return AppResources.Color2.position_accuracy;
	}

	@Override
	public int getAdditionalAreaRange() {
		// Requires both the record's own IsSelected flag and an accuracy over 100; an accuracy of
		// 150 gives a range of 150, while 100 gives 0 and no circle.
		return (recData.IsSelected && recData.GpsAccuracy > 100) ? recData.GpsAccuracy : 0;
	}

	@Override
	public Bitmap getMapImage(Context context) {
		return ResourceCache.getBitmap(context, getIconResource());
	}

	@Override
	public String getName() {
		return "" + recData.Speed + " " + activity.getResources().getString(AppResources.StringRes.km_per_hour);
	}

	@Override
	public LatLng getPosition() {
		// Coordinates are stored as integers scaled by a million, so Lat 52123456 becomes
		// 52.123456.
		return new LatLng(recData.Lat / 1E6, recData.Lon / 1E6);
	}

	@Override
	public int getZIndex() {
		// A selected marker sits just below the integer maximum so it is drawn above the other
		// items; otherwise it uses 10.
		return selected ? Integer.MAX_VALUE - 1 : 10;
	}

	@Override
	public boolean supportsDynamicMapActions() {
		return true;
	}

	@Override
	public boolean isVisible(boolean longZoom, int zoom) {
		// Selection overrides the threshold. Otherwise the item needs zoom 13 when longZoom is set
		// and zoom 14 when it is not, and visibleFromZoom returns the same numbers.
		if (!selected) {
			if (longZoom) {
				return zoom >= 13;
			} else {
				return zoom >= 14;
			}
		}
		return true;
	}

	@Override
	public int visibleFromZoom(boolean longZoom) {
		return selected ? -1 : (longZoom ? 13 : 14);
	}
}
