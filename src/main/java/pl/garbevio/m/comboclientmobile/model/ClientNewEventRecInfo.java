/*
 * Counts of objects, alarmed objects, alarms and warnings for a user, plus a public address.
 */
package pl.garbevio.m.comboclientmobile.model;

public class ClientNewEventRecInfo {
    public String WebClientLitePublicAddress;
    public int UserId;

    public int ObjsCount;
    public int AlarmObjsCount;
    public int AlarmsCount;
    public int WarningsCount;
}
