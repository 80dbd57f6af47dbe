/*
 * Per-object thresholds keyed by ObjId, in two tiers, High and VeryHigh, for bumps, acceleration,
 * speeding, braking and side force. The class is Serializable, so it can be written as a whole.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;

public class ObjLimitData implements Serializable {
    public int ObjId;
    public double HighBumpsLimit;
    public double HighAccelarationLimit;
    public double HighSpeedingLimit;
    public double HighBrakingLimit;
    public double HighSideForceLimit;
    public double VeryHighAccelarationLimit;
    public double VeryHighBrakingLimit;
    public double VeryHighBumpsLimit;
    public double VeryHighSideForceLimit;
    public double VeryHighSpeedingLimit;
}
