/*
 * Describes one reservation or rental for an object, with its base, start location, cost rates and
 * dates, and answers whether it is a pending reservation or an active usage and how many days it
 * spans. Spans with no stop time are measured up to the current time. An instance can be built
 * empty, from three ids, or as a field-by-field copy of another.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.io.Serializable;
import java.util.Date;

import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.garbevio.m.comboclientmobile.base.Searchable;
import pl.garbevio.m.comboclientmobile.model.SimpleShipment;
import pl.garbevio.m.comboclientmobile.tools.FieldCopier;

public class ReservationData implements Serializable, Searchable {

    public enum ReservationTypes {
        NotSupported(0),
        FromBase(1),
        WithRelocation(2);

        private int value;

        ReservationTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public int ObjId;
    public int PaymentId;
    public long MoneyBoxId;

    public int ShipmentId;
    public String StartLocation;
    public Date StartTime;
    public Date StopTime;
    public int BaseId;
    public int ReservationTimeCost;
    public double CostPerDrivingMinute;
    public double CostPerStopMinute;
    public double CostPerKm;
    public int StartLongitude;
    public int StartLatitude;
    public Date UsageStartDateTime;
    public int TypeMask;
    public String Notes;
    public String ObjType;

    @Override
    public long getId() {
        return ShipmentId;
    }

    /**
     * Fills this instance from another through FieldCopier, scoped to ReservationData.
     */
    public ReservationData(ReservationData from) {
        FieldCopier.copyFields(from, this, ReservationData.class);
    }

    public ReservationData(){

    }

    public ReservationData(int objId, int paymentId, long moneyBoxId){
        ObjId=objId;
        PaymentId=paymentId;
        MoneyBoxId=moneyBoxId;
    }

    public boolean hasBase(){
        return BaseId>0;
    }

    /**
     * A location counts only if at least one coordinate is positive; zero or negative on both
     * means none.
     */
    public boolean hasLocation(){
        return StartLongitude>0 || StartLatitude>0;
    }

    /**
     * A Rent-type entry with no usage start is a reservation. Once UsageStartDateTime is set,
     * isActiveUsage holds instead, so the two are never true together.
     */
    public boolean isActiveReservation(){
        return (TypeMask & SimpleShipment.ShipmentTypes.Rent.getValue())>0 && UsageStartDateTime==null;
    }

    public boolean isActiveUsage(){
        return (TypeMask & SimpleShipment.ShipmentTypes.Rent.getValue())>0 && UsageStartDateTime!=null;
    }

    /**
     * A null StopTime means the span is still open, so the current time is used as its end.
     */
    public Date getLogicalStopTime(){
        return StopTime!=null?StopTime:DateUtils.now();
    }

    public boolean isAtLeastOneDay(){
        return DateUtils.daysBetween(getLogicalStopTime(), StartTime)>=1;
    }

    public boolean isExactlyOneDay(){
        return DateUtils.daysBetweenExact(getLogicalStopTime(), StartTime)==1;
    }

    public boolean isMultiDays(){
        return DateUtils.daysBetweenExact(getLogicalStopTime(), StartTime)>1d;
    }

    @Override
    public boolean meetsCondition(CharSequence p) {
        // StartLocation must be non-null, otherwise this search throws.
        return StartLocation.contains(p);
    }

}
