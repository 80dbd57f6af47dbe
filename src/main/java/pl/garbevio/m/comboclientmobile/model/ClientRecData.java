/*
 * Holds one position and sensor record of a tracked object and turns it into display strings,
 * exceed events and derived values. CalcRecState carries the calculated exceed features: isExceed,
 * getCalcRecStateFeatures and describeCalcRecState all test the same six features in the same
 * order, and createExceedData combines the name and the feature list into a single-record
 * ClientSimpleEventData. The address getters read Location as comma-separated parts, and the part
 * accessors use at most the first four. The force getters reduce the per-axis minimum and maximum
 * G values to single magnitudes.
 */
package pl.garbevio.m.comboclientmobile.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import pl.garbevio.m.comboclientmobile.resources.AppResources;
import pl.garbevio.m.comboclientmobile.base.Searchable;

public class ClientRecData implements Serializable, Searchable {
    /**
     * Input numbers meant for isInputActive, which looks them up in ActiveInputs.
     */
    public static final int POWER_INPUT_NR = 4;
    public static final int BATTERY_CHARGING_INPUT_NR = 29;
    public static final int CHARGER_CONNECTED_INPUT_NR = 49;
    public static final int CHECK_ENGINE_INPUT_NR = 53;

    public long RecId;
    public boolean Armed;
    public Date RecTime;
    public Date LastValidGpsTime;
    public int Lat;
    public int Lon;
    public int Speed;
    public int MaxSpeed;
    public int Dir;
    public String Location;
    public int GpsStatus;
    public float InternalTemp;
    public int ObjId;
    public boolean IsEngine;
    public boolean IsAlarm;
    public float SensorAcc;
    public double SensorFuel;
    public float SensorTemp1;
    public float SensorTemp2;
    public float SensorTemp3;
    public float SensorTemp4;
    public int SensorRota;
    public String BatteryLevel;
    public String GsmSignalLevel;
    public int GpsSatNum;
    public int GpsAccuracy;
    /**
     * Feature set read and changed through CalcRecStateFeatures helpers;
     * disableCalcRecStateFeature writes the updated value back here.
     */
    public byte CalcRecState;
    public String ZipCode;
    public String City;
    public String Street;
    public String GroupName;
    public String DriverName;
    public short RoadSpeedLimit;
    public long ChangeId;
    public double CalcOdometer;
    public double CalcDist;
    public int CalcDeleted;
    public boolean IsVirtual;
    public boolean IsSelected;
    public boolean IsConnected;
    /**
     * Starts as an empty list, so isInputActive returns false rather than failing on a record
     * whose inputs were never filled.
     */
    public ArrayList<Integer> ActiveInputs = new ArrayList<Integer>();
    public String RoadTypeName;
    public int Speeding;

    public int LastRecChangedCounter = 0;
    public boolean IsAvailable;

    public int DriverId;
    public boolean Open;
    public ArrayList<ClientSensorInputData> SensorDataInputList;
    public double XForceMinInG;
    public double XForceMaxInG;
    public double YForceMinInG;
    public double YForceMaxInG;
    public double ZForceMinInG;
    public double ZForceMaxInG;
    public int GoogleRoadSpeedLimit;
    public long LastChangeInCurrentShipmentItemRecId;
    public int LastCurrentShipmentItemStatus;
    public int ShipmentItemId;
    public int ShipmentId;
    public AltTaxiRecord ATRec;
    public int RoadType;
    public long LastShipmentItemChangedRecId;

    /**
     * Joins the localized names of the active features with ", " in a fixed order: speeding,
     * acceleration, braking, bumps, side force, rota. At least one feature must be active; with
     * none, lastIndexOf returns -1 and substring throws. Example: with speeding and braking set,
     * the text is "<speeding>, <braking>, " before the cut and "<speeding>, <braking>" after it.
     */
    private String describeCalcRecState(Context context) {
        String eventName = "";

        if (CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcSpeeding)) {
            eventName += context.getString(AppResources.StringResources.speeding) + ", ";
        }
        if (CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcAccelaration)) {
            eventName += context.getString(AppResources.StringResources.high_acceleration) + ", ";
        }
        if (CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcBraking)) {
            eventName += context.getString(AppResources.StringResources.high_braking) + ", ";
        }
        if (CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcBumps)) {
            eventName += context.getString(AppResources.StringResources.high_bumps) + ", ";
        }
        if (CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcSideForce)) {
            eventName += context.getString(AppResources.StringResources.high_side_forces) + ", ";
        }

        if (CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcRota)) {
            eventName += context.getString(AppResources.StringResources.high_rota) + ", ";
        }

        // Cuts at the last comma, removing the trailing ", " left by the final append.
        eventName = eventName.substring(0, eventName.lastIndexOf(","));
        return eventName;
    }

    /**
     * A zero latitude or longitude counts as no position, so a point exactly on the equator or
     * prime meridian is treated as unpositioned.
     */
    private boolean hasPosition() {
        return Lat != 0 && Lon != 0;
    }

    public ClientSimpleEventData createExceedData(Context context) {
        ClientSimpleEventData eventData = new ClientSimpleEventData();
        // The negated id marks the event as an exceed, because ClientSimpleEventData.isExceed
        // accepts ids at or below zero; RecId 1500 becomes -1500.
        eventData.NewEventRecId = -this.RecId;

        // Start and stop both point at this same record and time, giving a zero-length event.
        eventData.StartTime = eventData.StopTime = this.RecTime;
        eventData.StartRecId = eventData.StopRecId = this.RecId;
        eventData.StopRec = this;
        eventData.StartRec = this;
        // Reports the higher of the current and maximum speed: Speed 62 with MaxSpeed 75 gives 75.
        eventData.GpsSpeed = Math.max(Speed, MaxSpeed);
        eventData.Lat = Lat;
        eventData.Lon = Lon;
        eventData.ObjId = ObjId;
        eventData.RoadSpeedLimit = RoadSpeedLimit;
        // Needs at least one active feature, as describeCalcRecState does; isExceed returns true
        // exactly in that case.
        eventData.DisplayedEventName = describeCalcRecState(context);
        eventData.EventTypes = getCalcRecStateFeatures();
        eventData.IsChecked = true;
        eventData.StartSensorRota = this.SensorRota;

        return eventData;
    }

    @Override
    public long getId() {
        return RecId;
    }

    @Override
    public boolean meetsCondition(CharSequence constraint) {
        return false;
    }

    public void disableCalcRecStateFeature(CalcRecStateFeatures feature) {
        CalcRecState = CalcRecStateFeatures.DisableCalcRecStateFeature(CalcRecState, feature);
    }

    /**
     * Splits Location on single spaces and starts a new line before each later word that does not
     * begin with a digit. Words starting with a digit, and empty pieces from doubled spaces, stay
     * on the current line after a space. Example: "Long Road 12" gives "Long\nRoad 12". Location
     * must not be null.
     */
    public String getMultiLineddress() {
        String[] splittedAddress = Location.trim().split(" ");

        String address = "";
        for (int i = 0; i < splittedAddress.length; i++) {
            if (i > 0 && splittedAddress[i].length() > 0 && !Character.isDigit(splittedAddress[i].charAt(0))) {
                address = address + "\n" + splittedAddress[i];
            } else if (i > 0) {
                address = address + " " + splittedAddress[i];
            } else {
                address = address + splittedAddress[i];
            }
        }

        return address;
    }

    /**
     * Returns the active features in the same order describeCalcRecState names them, so the list
     * and the displayed name line up.
     */
    public ArrayList<CalcRecStateFeatures> getCalcRecStateFeatures() {
        ArrayList<CalcRecStateFeatures> features = new ArrayList<CalcRecStateFeatures>();
        if (CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcSpeeding)) {
            features.add(CalcRecStateFeatures.CalcSpeeding);
        }
        if (CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcAccelaration)) {
            features.add(CalcRecStateFeatures.CalcAccelaration);
        }
        if (CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcBraking)) {
            features.add(CalcRecStateFeatures.CalcBraking);
        }
        if (CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcBumps)) {
            features.add(CalcRecStateFeatures.CalcBumps);
        }
        if (CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcSideForce)) {
            features.add(CalcRecStateFeatures.CalcSideForce);
        }
        if (CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcRota)) {
            features.add(CalcRecStateFeatures.CalcRota);
        }
        return features;
    }

    public boolean hasLocation() {
        return Location != null && Location.length() > 0;
    }

    /**
     * Breaks the line after the second comma-separated part: four parts "a,b,c,d" give "a, b,\nc,
     * d" and three give "a, b,\nc". Parts are not trimmed, and more than four parts, or none, give
     * an empty string. String.split drops trailing empty parts, so "a,b,," counts as two.
     */
    public String getTwoLinesAddress() {
        if (TextUtils.isEmpty(Location)) {
            return "";
        }

        String[] splittedAddress = Location.split(",");

        if (splittedAddress.length == 4) {
            return splittedAddress[0] + ", " + splittedAddress[1] + ",\n" + splittedAddress[2] + ", " + splittedAddress[3];
        } else if (splittedAddress.length == 3) {
            return splittedAddress[0] + ", " + splittedAddress[1] + ",\n" + splittedAddress[2];
        } else if (splittedAddress.length == 2) {
            return splittedAddress[0] + ", " + splittedAddress[1];
        } else if (splittedAddress.length == 1) {
            return splittedAddress[0];
        } else {
            return "";
        }
    }

    public String getShortAddress() {
        return getShortAddress(Location);
    }

    /**
     * When there are more than two parts and the third is non-empty, the first two are dropped and
     * the rest are trimmed and joined with ", ". Example: "A, B, C, D" gives "C, D". A trailing
     * parenthesised part is then cut from the last "(", keeping any space before it. A string
     * ending in ")" with no "(" makes substring throw.
     */
    public static String getShortAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }

        String[] splittedAddress = address.split(",");

        String[] splittedAddressToShow = splittedAddress;

        // If the third part is empty, all parts are kept, so "A,B,,D" gives "A, B, , D".
        if (splittedAddress.length > 2 && !splittedAddress[2].isEmpty()) {
            splittedAddressToShow = new String[splittedAddress.length - 2];
            for (int i = 0; i < splittedAddress.length; i++) {
                if (i - 2 >= 0) {
                    splittedAddressToShow[i - 2] = splittedAddress[i];
                }
            }
        }

        String shortAddress = "";
        for (int i = 0; i < splittedAddressToShow.length; i++) {
            shortAddress += splittedAddressToShow[i].trim() + ", ";
        }

        // Trimming first turns the trailing ", " into a lone ",", which the next step removes.
        shortAddress = shortAddress.trim();

        if (shortAddress.length() > 0 && shortAddress.endsWith(",")) {
            shortAddress = shortAddress.substring(0, shortAddress.length() - 1);
        }

        if (shortAddress.endsWith(")")) {
            shortAddress = shortAddress.substring(0, shortAddress.lastIndexOf("("));
        }

        return shortAddress;
    }

    /**
     * Returns the raw first part, with any surrounding spaces kept.
     */
    public String getCountryFromAddress() {
        if (TextUtils.isEmpty(Location)) {
            return "";
        }

        String[] splittedAddress = Location.split(",");

        return splittedAddress.length > 0 ? splittedAddress[0] : "";
    }

    /**
     * The second part is returned only when at least three parts exist, so a two-part address
     * yields an empty string here.
     */
    public String getVoivodshipFromAddress() {
        if (TextUtils.isEmpty(Location)) {
            return "";
        }

        String[] splittedAddress = Location.split(",");

        return splittedAddress.length >= 3 ? splittedAddress[1] : "";
    }

    /**
     * Third part, untrimmed; needs at least three parts.
     */
    public String getCityFromAddress() {
        if (TextUtils.isEmpty(Location)) {
            return "";
        }

        String[] splittedAddress = Location.split(",");

        return splittedAddress.length >= 3 ? splittedAddress[2] : "";
    }

    /**
     * Fourth part, untrimmed; needs at least four parts.
     */
    public String getStreetFromAddress() {
        if (TextUtils.isEmpty(Location)) {
            return "";
        }

        String[] splittedAddress = Location.split(",");

        return splittedAddress.length >= 4 ? splittedAddress[3] : "";
    }

    /**
     * Picks the most local parts. With four parts it returns "third, fourth", or just the fourth
     * when the third is empty. With three parts and a non-empty third it returns only the third.
     * Any other count joins every part with ", ", so "A,B" gives "A, B".
     */
    public String getVeryShortAddress() {

        if (TextUtils.isEmpty(Location)) {
            return "";
        }

        String[] splittedAddress = Location.split(",");

        if (splittedAddress.length == 4 && !splittedAddress[3].isEmpty()) {
            return (!splittedAddress[2].isEmpty() ? splittedAddress[2] + ", " : "") +
                    splittedAddress[3];
        } else if (splittedAddress.length == 4 && splittedAddress[3].isEmpty() || splittedAddress.length == 3 && !splittedAddress[2].isEmpty()) {
            return splittedAddress[2];
        } else {
            return (splittedAddress.length > 0 ? splittedAddress[0] : "") +
                    (splittedAddress.length > 1 ? ", " + splittedAddress[1] : "") +
                    (splittedAddress.length > 2 ? ", " + splittedAddress[2] : "") +
                    (splittedAddress.length > 3 ? ", " + splittedAddress[3] : "");
        }
    }

    /**
     * Linear scan of ActiveInputs that unboxes each entry; duplicate entries make no difference.
     */
    public boolean isInputActive(int inputNr) {
        for (int inputId : ActiveInputs) {
            if (inputId == inputNr) {
                return true;
            }
        }

        return false;
    }

    /**
     * Any status value at or above Valid2d counts, but only together with a non-zero latitude and
     * longitude from hasPosition.
     */
    public boolean isGpsValid() {
        return GpsStatus >= PositionValidity.Valid2d.getValue() && hasPosition();
    }

    /**
     * Requires exactly the Valid3d status, plus a position.
     */
    public boolean isGpsValid3d() {
        return GpsStatus == PositionValidity.Valid3d.getValue() && hasPosition();
    }

    /**
     * True when any of the six features used by createExceedData is active, so it can guard that
     * call.
     */
    public boolean isExceed() {
        return CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcSpeeding) ||
               CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcAccelaration) ||
               CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcBraking) ||
               CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcBumps) ||
               CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcSideForce) ||
               CalcRecStateFeatures.IsCalcRecStateFeatureActive(CalcRecState, CalcRecStateFeatures.CalcRota);
    }

    /**
     * Values 0 and 2 both count as not deleted; any other value, such as 1, counts as deleted.
     */
    public boolean isCalcDeleted(){
        return CalcDeleted != 0 && CalcDeleted != 2;
    }

    public double getAccelerationForce(){
        return XForceMaxInG;
    }

    /**
     * Braking appears as the most negative X value, so its magnitude is returned: XForceMinInG
     * -0.6 gives 0.6.
     */
    public double getBreakingForce(){
        return Math.abs(XForceMinInG);
    }

    /**
     * Takes the larger magnitude of either direction: ZForceMinInG -1.3 and ZForceMaxInG 0.8 give
     * 1.3.
     */
    public double getBumpsForce(){
        return Math.max(Math.abs(ZForceMinInG), Math.abs(ZForceMaxInG));
    }

    public double getSideForce(){
        return Math.max(Math.abs(YForceMinInG), Math.abs(YForceMaxInG));
    }

    /**
     * Compares only id, connection, alarm and availability; a change in position, speed or address
     * alone does not count. The argument must not be null.
     */
    public boolean isSignificantlyDifferent(ClientRecData object) {
        return this.RecId != object.RecId ||
                this.IsConnected != object.IsConnected ||
                this.IsAlarm != object.IsAlarm ||
                this.IsAvailable != object.IsAvailable;

    }
}
