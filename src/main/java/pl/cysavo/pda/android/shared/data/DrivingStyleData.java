/*
 * Holds a driving-style rating for one object over a time span: distance, counts of speeding and
 * overload events, and integer scores for safety, economy and suspension plus a summary note.
 * Values come in through the full constructor, which passes every argument through its setter, or
 * through the row constructor, which sums medium and high counts from a DrivingStyleRow. It is
 * serializable and searchable, but its search hook never matches and its id is always zero.
 */
package pl.cysavo.pda.android.shared.data;

import java.io.Serializable;
import java.util.Date;

import pl.garbevio.m.comboclientmobile.base.Searchable;
import pl.garbevio.m.comboclientmobile.model.DrivingStyleRow;

public class DrivingStyleData implements Serializable, Searchable {

    /**
     * Values for dataType; the row constructor always sets SUMMARY, while URBAN and HIGHWAY only
     * come from callers of the full constructor.
     */
    public static final int SUMMARY = 1;
    public static final int URBAN = 2;
    public static final int HIGHWAY = 3;

    private ClientObjDataExtended objData;
    private double distance;
    private Date startTime;
    private Date stopTime;
    private int summaryNote;
    private int safety;
    private int economy;
    private int suspension;
    /**
     * These overload fields and speedExceeds hold event counts as doubles; the row constructor
     * fills each one with the row's medium count plus its high count.
     */
    private double rotaOverloads;
    private double sideOverloads;
    private double bumpsOverloads;
    private double accelerationOverloads;
    private double brakingOverloads;
    private double speedExceeds;
    private int dataType;

    /**
     * The parameters named ...Exceeds are stored in the fields named ...Overloads, taken in the
     * order rota, side force, bumps, acceleration, braking, so argument order must match that
     * sequence.
     */
    public DrivingStyleData(ClientObjDataExtended objData, int dataType, double distance, Date startTime, Date stopTime,
                            double speedExceeds, double rotaExceeds, double sideForceExceeds, double bumpsExceeds,
                            double accelerationExceeds, double brakingExceeds, int safety, int economy,
                            int suspension, int summaryNote) {
        setObjData(objData);
        setDataType(dataType);
        setDistance(distance);
        setStartTime(startTime);
        setStopTime(stopTime);
        setSpeedExceeds(speedExceeds);
        setRotaOverloads(rotaExceeds);
        setSideOverloads(sideForceExceeds);
        setBumpsOverloads(bumpsExceeds);
        setAccelerationOverloads(accelerationExceeds);
        setBrakingOverloads(brakingExceeds);
        setSafety(safety);
        setEconomy(economy);
        setSuspension(suspension);
        setSummaryNote(summaryNote);
    }

    /**
     * Builds a SUMMARY record from a row: the stored distance comes from row.Distance, and
     * suspension comes from row.Exploitation. Each event figure is the medium count plus the high
     * count, so 2 medium and 3 high speeding events give speedExceeds 5.
     */
    public DrivingStyleData(ClientObjDataExtended objData, DrivingStyleRow row, double distance, Date startTime, Date stopTime) {
        this(objData, SUMMARY, row.Distance, startTime, stopTime,
                row.MediumSpeedingCount + row.HighSpeedingCount,
                row.MediumRotaCount + row.HighRotaCount,
                row.MediumSideForceCount + row.HighSideForceCount,
                row.MediumBumpsCount + row.HighBumpsCount,
                row.MediumAccelerationCount + row.HighAccelerationCount,
                row.MediumBrakingCount + row.HighBrakingCount,
                row.Safety, row.Economy, row.Exploitation, row.SummaryNote);
    }

    public double getAccelerationOverloads() {
        return accelerationOverloads;
    }

    /**
     * Divides by 20 in float arithmetic, so a note of 85 gives 4.25; without the cast, integer
     * division would give 4.
     */
    public float getAvgSummaryNote() {
        return summaryNote / (float) 20;
    }

    public double getBrakingOverloads() {
        return brakingOverloads;
    }

    public double getBumpsOverloads() {
        return bumpsOverloads;
    }

    public int getDataType() {
        return dataType;
    }

    public double getDistance() {
        return distance;
    }

    public int getEconomy() {
        return economy;
    }

    /**
     * Returns 0 for every instance, so this id cannot tell two records apart.
     */
    @Override
    public long getId() {
        return 0;
    }

    public ClientObjDataExtended getObjData() {
        return objData;
    }

    public double getRotaOverloads() {
        return rotaOverloads;
    }

    public int getSafety() {
        return safety;
    }

    public double getSideOverloads() {
        return sideOverloads;
    }

    public double getSpeedExceeds() {
        return speedExceeds;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getStopTime() {
        return stopTime;
    }

    public int getSummaryNote() {
        return summaryNote;
    }

    public int getSuspension() {
        return suspension;
    }

    public void setAccelerationOverloads(double accelerationOverloads) {
        this.accelerationOverloads = accelerationOverloads;
    }

    public void setBrakingOverloads(double brakingOverloads) {
        this.brakingOverloads = brakingOverloads;
    }

    public void setBumpsOverloads(double bumpsOverloads) {
        this.bumpsOverloads = bumpsOverloads;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setEconomy(int economy) {
        this.economy = economy;
    }

    public void setObjData(ClientObjDataExtended objData) {
        this.objData = objData;
    }

    public void setRotaOverloads(double rotaOverloads) {
        this.rotaOverloads = rotaOverloads;
    }

    public void setSafety(int safety) {
        this.safety = safety;
    }

    public void setSideOverloads(double sideOverloads) {
        this.sideOverloads = sideOverloads;
    }

    public void setSpeedExceeds(double speedExceeds) {
        this.speedExceeds = speedExceeds;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setStopTime(Date stopTime) {
        this.stopTime = stopTime;
    }

    public void setSummaryNote(int summaryNote) {
        this.summaryNote = summaryNote;
    }

    public void setSuspension(int suspension) {
        this.suspension = suspension;
    }

    /**
     * Returns false for every query text, whatever the record holds.
     */
    @Override
    public boolean meetsCondition(CharSequence charSequence) {
        return false;
    }
}
