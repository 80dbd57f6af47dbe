/*
 * Holds one track or stop segment of a tracked object as public fields set by callers, and derives
 * the segment's kind from them. The stop predicates combine IsStop with StopType and RecType, the
 * shipment predicates read bit flags from ShipmentItemRoleList, and isTrace takes everything that
 * is a merged trace or neither a stop nor a fuel event. Through Searchable, getId exposes TrackId
 * and meetsCondition filters by start position name, while the copy constructor and toString serve
 * duplication and logging.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import pl.garbevio.m.comboclientmobile.base.Searchable;

public class ClientTrackData implements Searchable{

    /**
     * Role bits that can be combined in one ShipmentItemRoleList entry; as powers of two, an entry
     * of 5 carries both FIRST and LAST.
     */
    public static final int SHIPMENT_ITEMS_ROLE_FIRST =  0x1;
    public static final int SHIPMENT_ITEMS_ROLE_MID =    0x2;
    public static final int SHIPMENT_ITEMS_ROLE_LAST =   0x4;

    public long TrackId;
    public String StartPosName;

    public String[] StartPosNameParts;
    public String StopPosName;
    public String[] StopPosNameParts;
    public Date StartTime;

    public Date StopTime;
    public int TrackSectionsCount;
    public boolean IsStop;
    public boolean IsShipmentItemRealization;
    public ArrayList<Integer> RealizedShipmentItemIds;
    public ArrayList<Integer> ShipmentItemRoleList;
    public boolean IsIgnitionOn;
    public int StopType;
    public boolean IsFuelFilling;
    public double FuelFillings;
    public boolean IsFuelEmpting;
    public double FuelEmptings;
    public double Distance;
    public double AvgSpeed;
    public int MaxSpeed;
    public double FuelUsed;
    public TimeSpan WorkingTime;
    public String DriverName;
    public boolean IsDriver;
    public long StartRecId;
    public long StopRecId;
    public int StartPosLat;
    public int StartPosLon;
    public int StopPosLat;
    public int StopPosLon;
    public boolean IsRFIDClick;
    public int RecType;
    public long StartTrackId;
    public long StopTrackId;

    public int RecCount;
    public int HighSpeedingRecCount;
    public int HighBrakingRecCount;
    public int HighAccelerationRecCount;
    public int HighSideForceRecCount;
    public int HighBumpsRecCount;
    public int HighRotaRecCount;

    public boolean IsMergedTrace;

    /**
     * Copies the primitive fields and gives the two Integer lists fresh ArrayList copies, so
     * editing one instance's lists leaves the other's intact; Date, TimeSpan and String references
     * are shared with the source.
     */
    public ClientTrackData(ClientTrackData copy) {
        this.TrackId = copy.TrackId;
        this.StartPosName = copy.StartPosName;
        this.StopPosName = copy.StopPosName;
        this.StartTime = copy.StartTime;
        this.StopTime = copy.StopTime;
        this.TrackSectionsCount = copy.TrackSectionsCount;
        this.IsStop = copy.IsStop;
        this.IsShipmentItemRealization = copy.IsShipmentItemRealization;
        this.RealizedShipmentItemIds = copy.RealizedShipmentItemIds != null ? new ArrayList<>(copy.RealizedShipmentItemIds) : null;
        this.ShipmentItemRoleList = copy.ShipmentItemRoleList != null ? new ArrayList<>(copy.ShipmentItemRoleList) : null;
        this.IsIgnitionOn = copy.IsIgnitionOn;
        this.StopType = copy.StopType;
        this.IsFuelFilling = copy.IsFuelFilling;
        this.FuelFillings = copy.FuelFillings;
        this.IsFuelEmpting = copy.IsFuelEmpting;
        this.FuelEmptings = copy.FuelEmptings;
        this.Distance = copy.Distance;
        this.AvgSpeed = copy.AvgSpeed;
        this.MaxSpeed = copy.MaxSpeed;
        this.FuelUsed = copy.FuelUsed;
        this.WorkingTime = copy.WorkingTime;
        this.DriverName = copy.DriverName;
        this.IsDriver = copy.IsDriver;
        this.StartRecId = copy.StartRecId;
        this.StopRecId = copy.StopRecId;
        this.StartPosLat = copy.StartPosLat;
        this.StartPosLon = copy.StartPosLon;
        this.StopPosLat = copy.StopPosLat;
        this.StopPosLon = copy.StopPosLon;
        this.IsRFIDClick = copy.IsRFIDClick;
        this.RecType = copy.RecType;
        this.StartTrackId = copy.StartTrackId;
        this.StopTrackId = copy.StopTrackId;
        this.RecCount = copy.RecCount;
        this.HighSpeedingRecCount = copy.HighSpeedingRecCount;
        this.HighBrakingRecCount = copy.HighBrakingRecCount;
        this.HighAccelerationRecCount = copy.HighAccelerationRecCount;
        this.HighSideForceRecCount = copy.HighSideForceRecCount;
        this.HighBumpsRecCount = copy.HighBumpsRecCount;
        this.HighRotaRecCount = copy.HighRotaRecCount;
        this.IsMergedTrace = copy.IsMergedTrace;
    }

    public ClientTrackData(){
    }

    @Override
    public long getId() {
        return TrackId;
    }

    /**
     * Both short-name getters delegate to ClientRecData.getShortAddress, so start and stop names
     * are shortened by one shared rule.
     */
    public String getShortStartPosName()
    {
        return ClientRecData.getShortAddress(StartPosName);
    }

    public String getShortStopPosName()
    {
        return ClientRecData.getShortAddress(StopPosName);
    }

    public boolean isDischargedBatteryStop()
    {
        // rec type 70 marks a user stop with a discharged battery
        return IsStop && StopType == StopTypes.IsStopByUser.getValue() && RecType == 70;
    }

    /**
     * Each stop predicate requires IsStop as well as the matching StopType, so a StopType left on
     * a non-stop segment never makes these true.
     */
    public boolean isNightStop()
    {
        return IsStop && StopType == StopTypes.IsNightStop.getValue();
    }

    /**
     * Tests the last list entry for the FIRST bit, while isShipmentItemLast tests entry 0 for the
     * LAST bit; roles [4, 1] make both true, so isShipmentItemFirstLast is true. A null or empty
     * list gives false.
     */
    public  Boolean isShipmentItemFirst()
    {
        return ShipmentItemRoleList == null || ShipmentItemRoleList.size() ==0 ? false :  (ShipmentItemRoleList.get(ShipmentItemRoleList.size() -1 ) & SHIPMENT_ITEMS_ROLE_FIRST) >0;
    }

    public boolean isShipmentItemFirstLast()
    {
        return isShipmentItemFirst() && isShipmentItemLast();
    }

    public  Boolean isShipmentItemLast()
    {
        return ShipmentItemRoleList == null || ShipmentItemRoleList.size() ==0 ? false :  (ShipmentItemRoleList.get(0) & SHIPMENT_ITEMS_ROLE_LAST) >0;
    }

    /**
     * isFirst picks the end of the list to test for the MID bit: the last entry, as
     * isShipmentItemFirst does, or entry 0, as isShipmentItemLast does. With roles [2, 1],
     * isShipmentItemMid(false) is true and isShipmentItemMid(true) is false.
     */
    public  Boolean isShipmentItemMid(boolean isFirst)
    {
        return ShipmentItemRoleList == null || ShipmentItemRoleList.size() ==0 ? false :  ((isFirst ? ShipmentItemRoleList.get(ShipmentItemRoleList.size() -1 ) : ShipmentItemRoleList.get(0)) & SHIPMENT_ITEMS_ROLE_MID) >0;
    }

    public boolean isStopBySuspension()
    {
        return IsStop && StopType == StopTypes.IsStopBySuspension.getValue();
    }

    public boolean isStopByUser()
    {
        return IsStop && StopType == StopTypes.IsStopByUser.getValue();
    }

    public boolean isStopWithEngine()
    {
        return IsStop && StopType == StopTypes.IsStopWithEngine.getValue();
    }

    /**
     * A merged trace counts as a trace whatever its stop and fuel flags; any other segment
     * qualifies only if it is not a stop and neither fills nor empties fuel.
     */
    public boolean isTrace()
    {
        return IsMergedTrace || (!IsStop && !isStopWithEngine() && !IsFuelFilling && !IsFuelEmpting);
    }

    /**
     * Case-insensitive substring match on StartPosName alone; the stop name is not searched.
     */
    @Override
    public boolean meetsCondition(CharSequence text) {
        return StartPosName.toUpperCase().contains(text.toString().toUpperCase());
    }

    @Override
    public String toString()
    {
        String retVal = "";

        // Prefixes the realized shipment ids in brackets when there are any; the loop leaves a
        // trailing ", " that the substring cuts off, so ids 5 and 7 give "[5, 7] " before the
        // times.
        if (RealizedShipmentItemIds != null && RealizedShipmentItemIds.size() > 0) {
            retVal += "[";

            for (Integer shipmentId : RealizedShipmentItemIds)
                retVal += shipmentId + ", ";

            retVal = retVal.substring(0, retVal.length() - 2);

            retVal += "] ";
        }

        return  retVal+ this.StartTime.toString() + " - " + this.StopTime.toString() +  ", IsEngineStop: " + IsStop + ", IsStopWithEngine: " + isStopWithEngine();
    }

}
