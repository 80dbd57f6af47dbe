/*
 * Holds one vehicle rental record, filled by callers, from a track history or with random sample
 * values, and derives from its dates, distance and costs the effective start and stop times,
 * durations, amount due and a cost estimate. Getters fall back from actual usage dates to
 * cancellation and planned reservation dates, so a record with only reservation dates still yields
 * times.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.io.Serializable;
import java.util.Date;
import java.util.Random;

import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.cysavo.pda.android.shared.data.ObjInputMapData;
import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.garbevio.m.comboclientmobile.base.Searchable;
import pl.garbevio.m.comboclientmobile.model.SimpleShipment;

public class RentData implements Serializable, Searchable {

    /**
     * Int codes stored in PaymentStatus; isPaid compares against Paid, which is 2.
     */
    public enum PaymentStatuses {
        NotApplicable(0),
        NotPaid(1),
        Paid(2);

        private int value;

        PaymentStatuses(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public int CompanyId;
    public int ObjId;
    public String ObjName;
    public String EncryptionKey;

    /**
     * Kwota opłaty za wynajem pojazdu
     */
    public long UsageCost;
    public long UsageCostWithoutDiscount;
    /**
     * Kwota do anulowania w alttaxi-moneybox
     */
    public long MoneyBoxPayment;
    /**
     * Data planowanego rozpoczęcia
     */
    public Date ReservationStartDateTime;
    public Date ReservationStopDateTime;
    /**
     * Data rozpoczęcia
     */
    public Date UsageStartDateTime;
    public String UsageStartLocation;
    /**
     * Data zakończenia
     */
    public Date UsageStopDateTime;
    public String UsageStopLocation;

    public int ShipmentId;
    public boolean IsReservationConsumed;
    public Date ReservationCancelDateTime;
    /**
     * Bit mask tested by isFromFutureReservation.
     */
    public int TypeMask;
    /**
     * getUsageTimeInSec uses this value when it is positive; otherwise it computes the time from
     * the dates.
     */
    public long UsageTimeInSec;

    public int PaymentType;
    public int PaymentStatus;

    public Date CurrentDateTime;

    /**
     * Mapowanie inputsów
     */
    public ObjInputMapData ObjInputMap;

    @Override
    public long getId() {
        return ShipmentId;
    }

    public Date getFinalStartTime(){
        return UsageStartDateTime!=null?UsageStartDateTime:ReservationStartDateTime;
    }

    /**
     * Falls back from the actual usage stop to the cancellation time, then to the planned
     * reservation stop.
     */
    public Date getFinalStopTime(){
        return UsageStopDateTime!=null?UsageStopDateTime:ReservationCancelDateTime!=null?ReservationCancelDateTime:ReservationStopDateTime;
    }

    public boolean isFinishedUsage(){
        return UsageStopDateTime!=null;
    }

    public boolean isActiveUsage(){
        return UsageStartDateTime!=null;
    }

    public boolean isCancelledReservation(){
        return ReservationCancelDateTime!=null;
    }

    public boolean isFromFutureReservation(){
        return (TypeMask & SimpleShipment.ShipmentTypes.AltFleet_Reservation.getValue())>0;
    }

    /**
     * Measures a finished usage from start to stop; otherwise it measures the reservation span,
     * ending at cancellation if there is one, so a usage that has started but not stopped still
     * reports the reservation length.
     */
    public double getDurationInMinutes(){
        if (isFinishedUsage()) {
            return DateUtils.minutesBetweenExact(UsageStopDateTime, UsageStartDateTime);
        }
        else{
            Date stopTime=ReservationCancelDateTime!=null?ReservationCancelDateTime:ReservationStopDateTime;

            return DateUtils.minutesBetweenExact(stopTime, ReservationStartDateTime);
        }
    }

    /**
     * For example, UsageCost 2500 and MoneyBoxPayment 1000 give 1500; the result is negative if
     * the money box exceeds the cost.
     */
    public long getFinalPayment() {
        return (UsageCost - MoneyBoxPayment);
    }

    @Override
    public boolean meetsCondition(CharSequence p) {
        return false;
    }

    /**
     * The fallback ends at CurrentDateTime while the usage is running and truncates minutes times
     * 60, so 12.51 minutes gives 750 seconds; with no start date, or with neither a stop date nor
     * CurrentDateTime, it returns 0.
     */
    public long getUsageTimeInSec() {
        long duration=0;

        if (UsageTimeInSec>0){
            duration=UsageTimeInSec;
        }
        else if (UsageStartDateTime!=null && (UsageStopDateTime!=null || CurrentDateTime!=null)){
            duration= (long) (DateUtils.minutesBetweenExact(UsageStopDateTime!=null?UsageStopDateTime:CurrentDateTime, UsageStartDateTime)*60);
        }

        return duration;
    }

    public boolean isPaid(){
        return PaymentStatus== PaymentStatuses.Paid.getValue();
    }

    /**
     * meters/1000 is integer division, so only whole kilometres count; for example, 12345 m where
     * minutesBetween gives 20 yields 12*0.8 + 20*50 = 1009.6, truncated to 1009.
     */
    public static long countCost(Date start, Date stop, long meters){
        return (long)((meters/1000)*0.8 + DateUtils.minutesBetween(stop, start)*0.5*100);
    }

    public static RentData createRandomData(int objId, Date stopDateTime){
        RentData rd=new RentData();

        Random random=new Random();

        rd.ObjId=objId;

        // nextInt(1) is always 0, so the stop time moves back 0 to 59 minutes.
        rd.UsageStopDateTime=DateUtils.addMinutes(stopDateTime, -(random.nextInt(1)*60+random.nextInt(60)));

        rd.UsageStartLocation="Miasto, Przykładowa 1";
        rd.UsageStopLocation="Miasto, Przykładowa 2";

        // Distance ranges from 4000 up to just under 24000 meters.
        rd.UsageDistance= 4000+(long)(random.nextDouble()*20000);
        rd.UsageStartDateTime=DateUtils.addMinutes(rd.UsageStopDateTime, -(int)(rd.UsageDistance/1000/45*60));

        rd.UsageCost=countCost(rd.UsageStartDateTime, rd.UsageStopDateTime, rd.UsageDistance);

        return rd;
    }


    /**
     * Odleglość przejechana, w metrach
     */
    public long UsageDistance;

    /**
     * Start comes from the first track flagged as trace and stop from the last such track; if
     * there are none, both stay null. Locations come from the first and last track regardless of
     * the flag, so an empty track list makes get(0) throw.
     */
    public static RentData createFromHistory(HistoryExtendedData hd){
        RentData rd=new RentData();

        rd.ObjId=hd.getObj().getObjId();

        Date startTime=null, stopTime=null;

        for (ClientTrackDataExtended track:hd.getTracks()){
            if (track.clientTrackData.isTrace()) {
                startTime = startTime==null?track.clientTrackData.StartTime:startTime;
                stopTime = track.clientTrackData.StopTime;
            }
        }

        rd.UsageStartDateTime=startTime;
        rd.UsageStopDateTime=stopTime;

        rd.UsageStartLocation=hd.getTracks().get(0).clientTrackData.StartPosName;
        rd.UsageStopLocation=hd.getTracks().get(hd.getTracks().size()-1).clientTrackData.StopPosName;

        // Scales the summary distance by 1000 and truncates, so 12.3456 becomes 12345.
        rd.UsageDistance= (long)(hd.getSummaryRow().Distance*1000);

        rd.UsageCost=countCost(rd.UsageStartDateTime, rd.UsageStopDateTime, (long)(hd.getSummaryRow().Distance*1000));

        return rd;
    }
}
