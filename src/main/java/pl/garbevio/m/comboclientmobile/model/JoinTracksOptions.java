/*
 * Options for joining track segments, kept as public flags plus a PauseLength of 3 whose unit the
 * class does not state. Each field starts at the default shown.
 */
package pl.garbevio.m.comboclientmobile.model;

public class JoinTracksOptions {
    public boolean GlueStopsWithStopsWithEngine = false;
    public boolean UseStopWithEngine = true;
    public boolean UsePrivateHours = false;
    public boolean AddBeginingStop = true;
    public boolean AddBeginingStopIfRequiredAfterGlue = false;
    public boolean AddFinalStop = false;
    public int PauseLength = 3;
    public boolean DriverChangeDivideTrace = true;
    public boolean ShowStops = true;
    public boolean SetShipmentItemRealization = true;
    public boolean GlueBetweenShipmentItemRealization = true;
    public boolean SumDistanceOnGluedStops = true;
}
