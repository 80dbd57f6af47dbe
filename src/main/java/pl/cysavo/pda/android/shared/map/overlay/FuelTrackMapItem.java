/*
 * Track map item that changes only the icon: ubytek_mapa when IsFuelEmpting is true, otherwise
 * tankowanie_mapa, or tankowanie_mapa_niebieski when the track data has a parent. Position, name
 * and z-index are inherited from TrackMapItem.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;

public class FuelTrackMapItem extends TrackMapItem {

	public FuelTrackMapItem(ClientTrackDataExtended trackData) {
		super(trackData);
	}

	@Override
	protected int getIconResource() {
		return trackData.clientTrackData.IsFuelEmpting ? AppResources.Drawable2.ubytek_mapa : (trackData.parent != null ? AppResources.Drawable2.tankowanie_mapa_niebieski : AppResources.Drawable2.tankowanie_mapa);
	}
}
