/*
 * Holds one object's summary figures for a period: fuel, speed, distance, fuel fillings and
 * emptyings, shipment realization distances and times, driving style and a shipment distance
 * histogram. It is identified for search by ObjId, but meetsCondition returns false for any text,
 * so a text filter never matches it.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;
import java.util.Date;

import pl.garbevio.m.comboclientmobile.base.Searchable;

public class SummaryRow implements Searchable {
    public ClientObjData clientObjData;
    public int ObjId;
    public DrivingStyleRow DrivingStyleRow;
    public ArrayList<ShipmentDistancesRow> ShipmentDistanceHistogram;

    public ArrayList<TimeSpan> InputTime;
    /**
     * Working time is the seventh InputTime entry, at index 6. If the list is null or has six or
     * fewer entries, a zero TimeSpan is returned instead.
     */
    public TimeSpan getWorkingTime() { return (InputTime !=null && InputTime.size()>6)?InputTime.get(6):new TimeSpan(); }

    public double FuelUsed;
    public double AvgFuel;
    public double AvgSpeed;
    public double Distance;
    public double FuelFillings;
    public double FuelEmptings;

    public double ShipmentRealizationOptimalDistanceInMeters;
    public double ShipmentRealizationOptimalTimeInSeconds;
    public double ShipmentRealizationDistanceInMeters;
    public double ShipmentRealizationTimeInSeconds;
    public double ShipmentRealizationTimeInSecondsWithoutStops;

    public Date StartTime;
    public Date StopTime;

    @Override
    public long getId() {
        return ObjId;
    }

    @Override
    public boolean meetsCondition(CharSequence cs) {
        return false;
    }
}
