/*
 * Wraps a server object record with client-side state for the map and lists: selection,
 * visibility, device distance, an unconfirmed event count and the current shipment item. Each new
 * sample goes through updateByRec, which keeps the prior sample in previousLastState so the
 * is…Changed checks can compare the two, and rebuilds the cached map position. The map icon
 * depends on ObjType, on a valid 3D fix in the last sample or on forcedActiveMapIcon, on
 * selection, and for cars on heading. updateByLocation computes nothing until the object has a
 * non-zero position.
 */
package pl.cysavo.pda.android.shared.data;

import static pl.cysavo.pda.android.shared.AppResources.color.*;
import static pl.cysavo.pda.android.shared.AppResources.drawable.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.cysavo.pda.android.shared.map.overlay.MapItem;
import pl.cysavo.pda.android.shared.map.overlay.ShipmentItemMapItem;
import pl.garbevio.m.comboclientmobile.base.Searchable;
import pl.garbevio.m.comboclientmobile.model.ClientObjData;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.ShipmentItem;
import pl.garbevio.m.comboclientmobile.model.ShipmentItemRealizationSummary;
import pl.garbevio.m.comboclientmobile.model.VehicleType;

public class ClientObjDataExtended extends ClientObjData implements Serializable, MapItem, Searchable {
	/**
	 * getAdditionalAreaRange draws the accuracy circle only when GpsAccuracy is at least this
	 * value; smaller values yield radius 0.
	 */
	public static final int MINIMUM_ACCURACY_TO_DRAW = 100;

	/**
	 * The sample held before the latest updateByRec. After construction it is the same record as
	 * LastSampleRec, so every change check reports no change until a second sample arrives.
	 */
	private ClientRecData previousLastState;

    /**
     * Set to true only by updateByLocation, and only once a valid position exists; nothing in this
     * class resets it.
     */
    public boolean isDistanceValid = false;

    /**
     * Estimated travel distance in metres and travel time in minutes, both written by
     * updateByLocation.
     */
    public double distance;
    public double timeInMinutes;

    private int unconfirmedEventsCount;

    private ShipmentItem shipmentItem;
	private ShipmentItemMapItem shipmentItemMapMarker;
	/**
	 * While the current time is not later than this, updateByRec carries the previous
	 * ShipmentItemId and ShipmentId into each new sample. A null value turns the override off.
	 */
	private Date ignoreShipmentItemIdChangesTillTime;
	private ShipmentItemRealizationSummary shipmentItemRealizationSummary;

	private boolean selectable = true;

	/**
	 * null lets the 3D GPS fix pick the active or inactive icon set; true or false forces that set
	 * regardless of the fix.
	 */
	public Boolean forcedActiveMapIcon = null;
	private boolean myObj = false;
	/**
	 * Not serialized, so it is null after deserialization, and getPosition rebuilds it lazily from
	 * LastSampleRec.
	 */
	private transient LatLng cachedPosition;

	private boolean selected;
	private boolean visible = true;

	/**
	 * super copies the base record, then updateByRec runs on the copied sample to fill
	 * previousLastState and cachedPosition. No ids are overridden here because the ignore window
	 * is still null.
	 */
	public ClientObjDataExtended(ClientObjData clientObjData, boolean ll) {
		super(clientObjData);

		updateByRec(LastSampleRec);
	}

	/**
	 * Picks the map icon when no icon is forced. "Active" means the last sample has a valid 3D
	 * fix, and selection then chooses the big or small variant of that set.
	 */
	private int getDefaultFuelConsumption() {
		boolean active = LastSampleRec != null && LastSampleRec.isGpsValid3d();

		return active ? selected ? getDirectionSelectedActiveResId() : getActiveIconResId() : selected ? getSelectedIconResId() : getDefaultIconResId();
	}

	private void setPreviousLastState(ClientRecData previousLastState) {
		this.previousLastState = previousLastState;
	}

	/**
	 * Small grey icon for the object type. The car icon covers both car types and any unknown
	 * type, and the padlock icon follows the last sample's Open flag.
	 */
	private int getDefaultIconResId() {
		int greyId = 0;

		if(ObjType == VehicleType.CarON.getValue() || ObjType == VehicleType.CarPb.getValue()){
			greyId = ic_directions_car_grey600_30dp;
		}
		else if(ObjType == VehicleType.Bike.getValue()){
			greyId = ic_directions_bike_grey_30dp;
		}
		else if(ObjType == VehicleType.Person.getValue()){
			greyId = ic_directions_walk_grey_30dp;
		}
		else if(ObjType == VehicleType.Building.getValue()) {
			greyId = ic_home_grey_30dp;
		}
		else if(ObjType == VehicleType.Padlock.getValue()) {
			greyId = getClientRecData() != null && getClientRecData().Open ? padlock_unlocked_szary : padlock_locked_szary;
		}
		else{
			greyId = ic_directions_car_grey600_30dp;
		}

		return greyId;
	}

	/**
	 * Heading is shown only when Speed exceeds 5 and the sample is recent. Dir must be one of the
	 * eight multiples of 45 from 0 to 315: for example, Dir 90 gives the east icon, while Dir 100
	 * falls to the plain icon.
	 */
	private int getDirectionIconResId(ClientRecData rec) {
		int directedId = 0;

		// rec may be null when a forced icon skips the active check; the plain icon is used then.
		if(rec != null && rec.Speed > 5 && DateUtils.isRecent(rec)) {
			switch(rec.Dir) {
				case 0:
					directedId = ic_directions_car_green_30dp_nn;
					break;
				case 45:
					directedId = ic_directions_car_green_30dp_ne;
					break;
				case 90:
					directedId = ic_directions_car_green_30dp_ee;
					break;
				case 135:
					directedId = ic_directions_car_green_30dp_se;
					break;
				case 180:
					directedId = ic_directions_car_green_30dp_ss;
					break;
				case 225:
					directedId = ic_directions_car_green_30dp_sw;
					break;
				case 270:
					directedId = ic_directions_car_green_30dp_ww;
					break;
				case 315:
					directedId = ic_directions_car_green_30dp_nw;
					break;
				default:
					directedId = ic_directions_car_green_30dp;
					break;

			}
		}
		else {
			directedId = ic_directions_car_green_30dp;
		}

		return directedId;
	}

	/**
	 * Big grey icons for a selected object without a valid fix, using the same type fallback as
	 * the small set.
	 */
	private int getSelectedIconResId() {
		if(ObjType == VehicleType.CarON.getValue() || ObjType == VehicleType.CarPb.getValue()){
			return grey_vehicle_big;
		}
		else if(ObjType == VehicleType.Bike.getValue()){
			return grey_bike_big;
		}
		else if(ObjType == VehicleType.Person.getValue()){
			return grey_walk_big;
		}
		else if(ObjType == VehicleType.Building.getValue()) {
			return grey_home_big;
		}
		else if(ObjType == VehicleType.Padlock.getValue()) {
			return getClientRecData() != null && getClientRecData().Open ? padlock_unlocked_szary_selected : padlock_locked_szary_selected;
		}
		else {
			return grey_vehicle_big;
		}
	}

	/**
	 * Big counterpart of getDirectionIconResId, with the same speed, recency and exact-angle
	 * rules.
	 */
	private int getDirectionBigIconResId(ClientRecData rec) {
		int directedId = 0;

		if(rec != null && rec.Speed > 5 && DateUtils.isRecent(rec)) {
			switch(rec.Dir) {
				case 0:
					directedId = green_vehicle_big_nn;
					break;
				case 45:
					directedId = green_vehicle_big_ne;
					break;
				case 90:
					directedId = green_vehicle_big_ee;
					break;
				case 135:
					directedId = green_vehicle_big_se;
					break;
				case 180:
					directedId = green_vehicle_big_ss;
					break;
				case 225:
					directedId = green_vehicle_big_sw;
					break;
				case 270:
					directedId = green_vehicle_big_ww;
					break;
				case 315:
					directedId = green_vehicle_big_nw;
					break;
				default:
					directedId = green_vehicle_big;
					break;

			}
		}
		else {
			directedId = green_vehicle_big;
		}

		return directedId;
	}

	/**
	 * Only cars and unknown types get a heading-dependent icon; the other types use a fixed green
	 * icon.
	 */
	private int getActiveIconResId() {
		if(ObjType == VehicleType.CarON.getValue() || ObjType == VehicleType.CarPb.getValue()){
			return getDirectionIconResId(LastSampleRec);
		}
		else if(ObjType == VehicleType.Bike.getValue()){
			return ic_directions_bike_green_30dp;
		}
		else if(ObjType == VehicleType.Person.getValue()){
			return ic_directions_walk_green_30dp;
		}
		else if(ObjType == VehicleType.Building.getValue()) {
			return ic_home_green_30dp;
		}
		else if(ObjType == VehicleType.Padlock.getValue()) {
			return getClientRecData() != null && getClientRecData().Open ? padlock_unlocked_zielony : padlock_locked_zielony;
		}
		else{
			return getDirectionIconResId(LastSampleRec);
		}
	}

	@Override
	public int getAdditionalAreaColorResId() {
		return position_accuracy;
	}

	/**
	 * Returns a radius only for a selected object whose sample has a valid fix and coarse
	 * accuracy. For example, GpsAccuracy 150 gives 150, while 50 gives 0, so no circle is drawn.
	 */
	@Override
	public int getAdditionalAreaRange() {
		return LastSampleRec != null && LastSampleRec.isGpsValid() && isSelected() && LastSampleRec.GpsAccuracy >= MINIMUM_ACCURACY_TO_DRAW ? LastSampleRec.GpsAccuracy : 0;
	}

	public String getCity() {
		return getClientRecData() != null ? getClientRecData().City : null;
	}

	public ClientRecData getClientRecData() {
		return LastSampleRec;
	}

	public int getObjId(){
		return ObjId;
	}

	public Date getDate() {
		return LastSampleRec != null ? LastSampleRec.RecTime : null;
	}

	/**
	 * Returns null when the object is slow or the sample is stale, and also when Dir is not one of
	 * the eight switch values.
	 */
	public String getDirection() {
		String direction = null;
		if(LastSampleRec != null && LastSampleRec.Speed > 5 && DateUtils.isRecent(LastSampleRec)) {
			switch(LastSampleRec.Dir) {
				case 0:
					direction = "N";
					break;
				case 45:
					direction = "NE";
					break;
				case 90:
					direction = "E";
					break;
				case 135:
					direction = "SE";
					break;
				case 180:
					direction = "S";
					break;
				case 225:
					direction = "SW";
					break;
				case 270:
					direction = "W";
					break;
				case 315:
					direction = "NW";
					break;
			}
		}
		return direction;
	}

	/**
	 * Big green icon for a selected object with a valid fix; cars and unknown types show their
	 * heading.
	 */
	public int getDirectionSelectedActiveResId() {
		if(ObjType == VehicleType.CarON.getValue() || ObjType == VehicleType.CarPb.getValue()){
			return getDirectionBigIconResId(LastSampleRec);
		}
		else if(ObjType == VehicleType.Bike.getValue()){
			return green_bike_big;
		}
		else if(ObjType == VehicleType.Person.getValue()){
			return green_walk_big;
		}
		else if(ObjType == VehicleType.Building.getValue()) {
			return green_home_big;
		}
		else if(ObjType == VehicleType.Padlock.getValue()) {
			return getClientRecData() != null && getClientRecData().Open ? padlock_unlocked_zielony_selected : padlock_locked_zielony_selected;
		}
		else{
			return getDirectionBigIconResId(LastSampleRec);
		}
	}

	@Override
	public long getId() {
		return ObjId;
	}

	public ClientRecData getLastState() {
		return LastSampleRec;
	}

	/**
	 * The list icon depends only on type and the padlock state, never on activity or selection.
	 */
	public int getListImageResourceId() {
		if(ObjType == VehicleType.CarON.getValue() || ObjType == VehicleType.CarPb.getValue()){
			return ic_directions_car_white_24dp;
		}
		else if(ObjType == VehicleType.Bike.getValue()){
			return ic_directions_bike_white_24dp;
		}
		else if(ObjType == VehicleType.Person.getValue()){
			return ic_directions_walk_white_24dp;
		}
		else if(ObjType == VehicleType.Building.getValue()) {
			return ic_home_white_24dp;
		}
		else if(ObjType == VehicleType.Padlock.getValue()) {
			return getClientRecData() != null && getClientRecData().Open ? ic_lock_open_white_24dp : ic_lock_white_24dp;
		}
		else{
			return ic_directions_car_white_24dp;
		}
	}

	@Override
	public Bitmap getMapImage(Context context) {
		int resId;

		// A forced flag overrides the GPS-based choice, but selection still picks between the big
		// and small icon.
		if(forcedActiveMapIcon == null) {
			resId = getDefaultFuelConsumption();
		}
		else if(forcedActiveMapIcon) {
			resId = selected ? getDirectionSelectedActiveResId() : getActiveIconResId();
		}
		else {
			resId = selected ? getSelectedIconResId() : getDefaultIconResId();
		}


		return ResourceCache.getBitmap(context,resId);
	}

	@Override
	public String getName() {
		return ObjName;
	}
	
	/**
	 * Lat and Lon hold degrees multiplied by one million, so Lat 52229676 becomes 52.229676. The
	 * cache is only filled while it is null; updateByRec replaces it on each sample.
	 */
	@Override
	public LatLng getPosition() {
		if(cachedPosition == null && LastSampleRec != null) {
			cachedPosition = new LatLng(LastSampleRec.Lat / 1e6, LastSampleRec.Lon / 1e6);
		}

		return cachedPosition;
	}

	public ClientRecData getPreviousLastState() {
		return previousLastState;
	}

	/**
	 * Yellow big icons for a connected selected object. getMapImage does not choose from this set.
	 */
	public int getSelectedConnectedResId() {
		if(ObjType == VehicleType.CarON.getValue() || ObjType == VehicleType.CarPb.getValue()){
			return yellow_vehicle_big;
		}
		else if(ObjType == VehicleType.Bike.getValue()){
			return yellow_bike_big;
		}
		else if(ObjType == VehicleType.Person.getValue()){
			return yellow_walk_big;
		}
		else if(ObjType == VehicleType.Building.getValue()) {
			return yellow_home_big;
		}
		else if(ObjType == VehicleType.Padlock.getValue()) {
			return getClientRecData() != null && getClientRecData().Open ? padlock_unlocked_zolty_selected : padlock_locked_zolty_selected;
		}
		else{
			return yellow_vehicle_big;
		}
	}

	public ShipmentItem getShipmentItem() {
		return shipmentItem;
	}

	public ShipmentItemMapItem getShipmentItemMapMarker() {
		return shipmentItemMapMarker;
	}

	public ShipmentItemRealizationSummary getShipmentItemRealizationSummary() {
		return shipmentItemRealizationSummary;
	}

	public String getStreet() {
		return getClientRecData() != null ? getClientRecData().Street : null;
	}

	public int getUnconfirmedEventsCount() {
		return unconfirmedEventsCount;
	}

	/**
	 * Caps the badge text: 100 or more shows "99+", while 99 shows "99".
	 */
	public String getUnconfirmedEventsString() {
		return getUnconfirmedEventsCount() > 99 ? "99+" : Integer.toString(getUnconfirmedEventsCount());
	}

	@Override
	public int getZIndex() {
		// Puts the selected object above all others on the map; every unselected object shares
		// z-index 0.
		return selected ? Integer.MAX_VALUE - 1 : 0;
	}

	public String getZipCode() {
		return getClientRecData() != null ? getClientRecData().ZipCode : null;
	}

	@Override
	public boolean hasPosition() {
		return getPosition() != null;
	}

	public boolean hasShipmentItem() {
		// A ShipmentItemId above zero means a shipment item is assigned to the object.
		return LastSampleRec != null && LastSampleRec.ShipmentItemId > 0;
	}

	public boolean hasValidPosition() {
		// A latitude or longitude of exactly zero counts as no fix. A sample with 0/0 therefore
		// has a position but not a valid one.
		return hasPosition() && getPosition().latitude != 0 && getPosition().longitude != 0 ;
	}

	public boolean isActive() {
		// The freshness window is 15 minutes when IsSIMCard is set and 2 minutes otherwise. A
		// sample 10 minutes old is active only with a SIM card, since 10 is within 15 but not
		// within 2.
		return LastSampleRec != null && LastSampleRec.RecTime != null && (System.currentTimeMillis() - LastSampleRec.RecTime.getTime()) <= (IsSIMCard ? 15 : 2) * 60 * 1000;
	}

	public boolean isAnythingInCurrentShipmentItemChanged() {
		// Compares the change marker of the current item between the last two samples. It is false
		// when either sample is missing, which includes the state right after construction.
		return LastSampleRec != null && previousLastState != null && LastSampleRec.LastChangeInCurrentShipmentItemRecId != previousLastState.LastChangeInCurrentShipmentItemRecId;
	}

	public boolean isAnythingWithCurrentShipmentItemChanged() {
		return isCurrentShipmentItemChanged() || isAnythingInCurrentShipmentItemChanged();
	}

	public boolean isConnected() {
		return LastSampleRec != null && LastSampleRec.IsConnected;
	}

	public boolean isCurrentShipmentItemChanged() {
		// The ids must differ and at least one must be positive. So 0 to 7 and 7 to 0 both count
		// as a change, but 0 to -1 does not.
		return LastSampleRec != null && previousLastState != null && LastSampleRec.ShipmentItemId != previousLastState.ShipmentItemId && (LastSampleRec.ShipmentItemId > 0 || previousLastState.ShipmentItemId > 0);
	}

	public boolean isCurrentShipmentItemStatusChanged() {
		// Counts a status change only when the item itself stayed the same, so a switch of item is
		// never also reported as a status change.
		return LastSampleRec != null && previousLastState != null && ! isCurrentShipmentItemChanged() && LastSampleRec.LastCurrentShipmentItemStatus != previousLastState.LastCurrentShipmentItemStatus;
	}

	@Override
	public boolean isInBounds(Pair<LatLng, LatLng> bounds) {
		LatLng pos = getPosition();
		return pos != null ? pos.longitude >= bounds.first.longitude && pos.longitude <= bounds.second.longitude && pos.latitude <= bounds.first.latitude && pos.latitude >= bounds.second.latitude : false;
	}

	public boolean isMyObj() {
		return myObj;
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
	public boolean isVisible(boolean clustered, int zoom) {
		return visible;
	}

	@Override
	public boolean meetsCondition(CharSequence condition) {
		// Case-insensitive substring match on ObjName. For example, "van" matches "Delivery VAN
		// 2".
		return ObjName.toUpperCase().contains(condition.toString().toUpperCase());
	}

	public void setForcedActiveMapIcon(Boolean forcedActiveMapIcon) {
		this.forcedActiveMapIcon = forcedActiveMapIcon;
	}

	public void setIgnoreShipmentItemIdChangesTillTime(Date ignoreShipmentItemIdChangesTillTime) {
		this.ignoreShipmentItemIdChangesTillTime = ignoreShipmentItemIdChangesTillTime;
	}

	public void setMyObj(boolean myObj) {
		this.myObj = myObj;
	}

	public void setSelectable(boolean active) {
		this.selectable = active;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Builds a new marker on every call. The realization summary is kept only if it belongs to the
	 * same ShipmentItemId, and a null item clears both the marker and the summary.
	 */
	public void setShipmentItem(ShipmentItem shipmentItem) {
		this.shipmentItem = shipmentItem;

		if(shipmentItem == null) {
			this.shipmentItemMapMarker = null;
			this.shipmentItemRealizationSummary = null;
		}
		else {
			this.shipmentItemMapMarker = new ShipmentItemMapItem(shipmentItem);

			if(this.shipmentItemRealizationSummary != null && this.shipmentItemRealizationSummary.ShipmentItemId != shipmentItem.ShipmentItemId) {
				this.shipmentItemRealizationSummary = null;
			}
		}
	}

	public void setUnconfirmedEventsCount(int unconfirmedEventsCount) {
		this.unconfirmedEventsCount = unconfirmedEventsCount;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Static, so one value is shared by every instance.
	 */
	public static boolean supportsDynamicMapActions = true;

	@Override
	public boolean supportsDynamicMapActions() {
		return supportsDynamicMapActions;
	}

	/**
	 * Estimates road distance as 1.5 times the straight-line distance and travel time as 12
	 * minutes per km. For example, a 2000 m straight line gives distance 3000 and timeInMinutes
	 * 3000/1000*12 = 36.
	 */
	public void updateByLocation(Location newLocation) {
		if(newLocation == null || ! hasValidPosition())
			return;

		Location objLoc = new Location("");

		objLoc.setLatitude(getPosition().latitude);
		objLoc.setLongitude(getPosition().longitude);
		objLoc.setAltitude(newLocation.getAltitude());

		distance = newLocation.distanceTo(objLoc) * 1.5;
		timeInMinutes = distance / 1000d * 12d;

		this.isDistanceValid = true;
	}

	/**
	 * previousLastState must be saved before LastSampleRec is replaced, or the change checks would
	 * compare the new sample with itself. During the ignore window the passed record itself is
	 * modified. A null sample clears the cached position.
	 */
	public void updateByRec(ClientRecData newRec) {
		setPreviousLastState(this.LastSampleRec);

		if(newRec != null && this.LastSampleRec != null && ignoreShipmentItemIdChangesTillTime != null && ignoreShipmentItemIdChangesTillTime.getTime() >= new Date().getTime()) {
			newRec.ShipmentItemId = this.LastSampleRec.ShipmentItemId;
			newRec.ShipmentId = this.LastSampleRec.ShipmentId;
		}

		this.LastSampleRec = newRec;
		this.cachedPosition = newRec != null ? new LatLng(newRec.Lat / 1e6, newRec.Lon / 1e6) : null;
	}

	@Override
	public int visibleFromZoom(boolean clustered) {
		return -1;
	}

}
