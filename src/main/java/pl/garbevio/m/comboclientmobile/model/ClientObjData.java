/*
 * Serializable snapshot of one tracked object: its capabilities, costs, fuel figures, sensors,
 * inputs and the last sample record. The derived methods read mostly LastSampleRec and ObjType.
 * Those that depend on the last sample return 0, false or null when it is missing rather than
 * failing. The copy constructor hands copying to FieldCopier. The fuel range combines a per-type
 * default, a configured figure and a monthly average.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;
import java.util.ArrayList;

import pl.garbevio.m.comboclientmobile.tools.FieldCopier;

public class ClientObjData implements Serializable {

    public boolean HasBattery;
    public boolean HasCanTotalOdometer;
    /**
     * Only this flag defaults to true; every other boolean field starts false.
     */
    public boolean HasMaxAcceleration = true;
    public boolean IsTagEnabled;
    public boolean HasSensorAcc;
    public boolean IsConfigEditable;
    public boolean IsGsmCommand;
    public boolean IsSIMCard;
    public boolean IsTagOrSensorEnabled;
    public boolean IsSensorRota;

    public boolean IsInternalTemperature;
    public boolean IsTempFirstSensor;
    public boolean IsTempSecondSensor;
    public boolean IsTempThirdSensor;
    public boolean IsTempFourthSensor;

    public boolean IsFuelVehicle;

    public boolean IsGpsAccuracyCircleEnabled;

    public double GroupMinCostOfUsage;
    public double GroupMaxDailyTimeCost;
    public double GroupUsageCostPerHour;
    public double GroupUsageCostPerKilometer;
    public double GroupParkingCostPerHour;

    public double UsageCostPerUse;
    public double UsageCostPerHour;
    public double UsageCostPerKilometer;

    public ClientRecData LastSampleRec;
    public String Version;

    public int ObjId;
    public String ObjName;
    public String ObjExtName;
    public String ObjPhone;
    public String ObjBasePointName;
    public int ObjBasePointId;
    public String VehicleClass;

    public String GroupName;
    public int ObjType;
    public int ObjHardware;
    public int SN;

    public String AdminDesc;

    public double ObjFuelUseCity;
    public double ObjFuelUseMixed;
    public double ObjFuelUseHighway;
    public double MonthlyAvgFuelPerDistance;
    public double FuelTank;
    public ObjLimitData ObjLimitData;

    public String InternalTempUnit;
    public String InternalTempInputName;
    public int HighRotaValue;

    public ArrayList<ClientSensorData> Sensors;
    public ArrayList<ClientInputData> ObjInputData;

    public String Temp1InputName;
    public String Temp1Unit;

    public String Temp2InputName;
    public String Temp2Unit;

    public String Temp3InputName;
    public String Temp3Unit;

    public String Temp4InputName;
    public String Temp4Unit;

    public static final float FUEL_EMPTY_LEVEL = 0.25f;
    public static final float FUEL_WARNING_LEVEL = 0.5f;

    /**
     * Default constructor.
     */
    public ClientObjData() {

    }

    /**
     * Copy constructor; the copying is done by FieldCopier, given the source, this instance and
     * ClientObjData.class.
     */
    public ClientObjData(ClientObjData obj) {
        FieldCopier.copyFields(obj, ClientObjData.this, ClientObjData.class);
    }

    /**
     * Per-type fallback consumption used by RangeWithoutRefuel. Any type not listed, such as
     * Padlock, gets 0, which makes the range 0.
     */
    private double getDefaultFuelConsumption() {
        if (ObjType == VehicleType.Unknown.getValue()) {
            return 7;
        } else if (ObjType == VehicleType.Bus.getValue()) {
            return 30;
        } else if (ObjType == VehicleType.TIR.getValue()) {
            return 35;
        } else if (ObjType == VehicleType.CarON.getValue()) {
            return 6.5d;
        } else if (ObjType == VehicleType.CarPb.getValue()) {
            return 7.5d;
        } else if (ObjType == VehicleType.Electric.getValue()) {
            return 50;
        }

        return 0d;
    }

    /**
     * Picks the consumption figure in this order: the object's own mixed figure if nonzero, else
     * the monthly average if it lies in 2..40, else the type default. The range is fuel divided by
     * consumption per 100 units, rounded; for example, SensorFuel 45 with a figure of 7.5 gives 45
     * / 7.5 * 100 = 600.
     */
    public int RangeWithoutRefuel() {
        double modelFuelUseMixed = getDefaultFuelConsumption();
        if (ObjFuelUseMixed != 0) {
            modelFuelUseMixed = ObjFuelUseMixed;
        }
        else if (MonthlyAvgFuelPerDistance >= 2 && MonthlyAvgFuelPerDistance <= 40) {
            modelFuelUseMixed = MonthlyAvgFuelPerDistance;
        }

        // Returning 0 here also keeps the division below from using a zero consumption figure.
        if (modelFuelUseMixed == 0) {
            return 0;
        } else {
            // Without a last sample, or for a non-fuel object, the range is 0 even when
            // consumption is known.
            if (LastSampleRec != null && IsFuelVehicle) {
                double result = (LastSampleRec.SensorFuel / modelFuelUseMixed) * 100.0;
                long rv = Math.round(result);
                return (int) rv;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns the inactivity note of the last sample, or null when there is none.
     */
    public String getInactivityNote() {
        // Checks LastSampleRec before ATRec, so either one being null yields null instead of an
        // exception.
        return (LastSampleRec == null || LastSampleRec.ATRec == null ? null : LastSampleRec.ATRec.ObjInactivityNote);
    }

    /**
     * Linear search by Id that returns the first match, or null when the list is null or has no
     * such id.
     */
    public ClientInputData getInputData(int id) {
        if (ObjInputData != null) {
            for (ClientInputData clientInputData : ObjInputData) {
                if (clientInputData.Id == id) {
                    return clientInputData;
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 when there is no last sample.
     */
    public long getLastSampleRecIdOrDefault() {
        if (LastSampleRec != null) {
            return LastSampleRec.RecId;
        } else {
            return 0;
        }
    }

    /**
     * Counts the semicolon-separated parts of ObjExtName, and three or more parts mean true;
     * "a;b;c" gives 3. Trailing empty parts are dropped by split, so "a;b;" gives 2 and returns
     * false.
     */
    public boolean hasIBeacon() {
        if (ObjExtName != null) {
            String[] elements = ObjExtName.split("\\;");
            return (elements.length >= 3);
        }
        return false;
    }

    /**
     * True for hardware codes in the inclusive range 12000200 to 12040400.
     */
    public boolean isAtina() {
        return ObjHardware >= 12000200
            && ObjHardware <= 12040400;
    }

    public boolean isAvailable() {
        return LastSampleRec != null && LastSampleRec.IsAvailable;
    }

    public boolean isElectric() {
        return ObjType == VehicleType.Electric.getValue();
    }

    /**
     * True when the last sample lists input 6 as active; false when there is no sample.
     */
    public boolean isEngineOn() {
        return LastSampleRec != null && LastSampleRec.ActiveInputs.contains(6);
    }

    /**
     * Uses the same null chain as getInactivityNote: true exactly when that method would return a
     * non-null note.
     */
    public boolean isInactiveForService() {
        return (LastSampleRec != null && LastSampleRec.ATRec != null && LastSampleRec.ATRec.ObjInactivityNote != null);
    }

    /**
     * True when the last sample lists input 74 as active; false when there is no sample.
     */
    public boolean isLockOpen() {
        return LastSampleRec != null && LastSampleRec.ActiveInputs.contains(74);
    }

    public boolean isPadlock() {
        return ObjType == VehicleType.Padlock.getValue();
    }

    /**
     * Gives the name, then the id, for example "Van 3, 17"; a null name prints as "null".
     */
    @Override
    public String toString() {
        return ObjName + ", " + ObjId;
    }

}
