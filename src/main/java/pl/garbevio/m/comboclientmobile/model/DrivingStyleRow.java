/*
 * Holds one driving-style summary row as public counters, histograms and integer scores. The
 * helpers derive rates per 100 units of Distance from the sum of the medium and high counts. They
 * also turn the integer scores into fractional ones by dividing by 20.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.HashMap;

public class DrivingStyleRow {

    public int Economy;
    public int Exploitation;
    public double AbsCount;
    public double Distance;
    public int RecCount;
    public double EspCount;
    public HashMap<Double, Double> AccelerationHistogram, BrakingHistogram, BumpsHistogram, SpeedHistogram, SpeedingHistogram, SpeedDifferenceHistogram, RotaHistogram, SideForceHistogram;
    public double MediumAccelerationCount, MediumBrakingCount, MediumBumpsCount, MediumSpeedingCount, MediumRotaCount, MediumSideForceCount;
    public double HighAccelerationCount, HighBrakingCount, HighBumpsCount, HighSpeedingCount, HighRotaCount, HighSideForceCount;
    public double ObjFuelUseCity, ObjFuelUseHighway, ObjFuelUseMixed, ObjFuelUseNormCity, ObjFuelUseNormHighway, ObjFuelUseNormMixed;
    public double LowSpeedingPercent, MediumSpeedingPercent, HighSpeedingPercent;
    public int Safety;
    public int SummaryNote;
    public double SpeedingPercent;
    public int SpeedDifferenceNumber;
    public boolean IsMinMaxSpeedDataPresent;

    /**
     * The rate is (medium + high) / Distance * 100; for example, 3 medium and 1 high over Distance
     * 200 gives 2.0. A Distance of zero or below yields 0.0 instead of an infinite or NaN result.
     */
    public double AccelerationsPer100km(){
        return (Distance > 0.0) ? ((MediumAccelerationCount + HighAccelerationCount)/Distance * 100) : 0.0;
    }
    public double BrakingsPer100km(){
        return (Distance > 0.0) ? ((MediumBrakingCount + HighBrakingCount)/Distance * 100) : 0.0;
    }
    public double BumpsPer100km(){
        return (Distance > 0.0) ? ((MediumBumpsCount + HighBumpsCount)/Distance * 100) : 0.0;
    }
    /**
     * A plain count, not a rate; SpeedingsPer100km divides it by Distance.
     */
    public double SpeedingCount(){
        return MediumSpeedingCount + HighSpeedingCount;
    }
    public double RotaPer100km(){
        return (Distance > 0.0) ? ((MediumRotaCount + HighRotaCount)/Distance * 100) : 0.0;
    }
    public double SideForcesPer100km(){
        return (Distance > 0.0) ? ((MediumSideForceCount + HighSideForceCount)/Distance * 100) : 0.0;
    }
    public double SpeedingsPer100km(){
        return (Distance > 0.0) ? (SpeedingCount()/Distance * 100) : 0.0;
    }
    /**
     * Complement of SpeedingPercent, so 12.5 gives 87.5; there is no clamping, so values outside
     * 0..100 carry through.
     */
    public double NoSpeedingPercent() {
        return 100.0 - SpeedingPercent;
    }
    /**
     * Each score is divided by 20.0, so an integer score of 90 becomes 4.5.
     */
    public double ExploitationDouble() {return Exploitation / 20.0;}
    public double EconomyDouble() {return Economy / 20.0;}
    public double SafetyDouble() {return Safety / 20.0;}
    public double SummaryNoteDouble() {return SummaryNote / 20.0;}
}
