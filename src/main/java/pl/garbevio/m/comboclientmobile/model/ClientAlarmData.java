/*
 * Deprecated holder for one alarm of an object: event name and description, type, action, start
 * and stop positions, and times.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.Date;

@Deprecated
public class ClientAlarmData {
    public int ObjId;
    public String EventName;
    public String EventDescription;
    public int AlarmType;
    public int Action;

    public String StartPosition;

    public Date StartTime;
    public Date StopTime;

    public long NewEventRecId;
    public String StopPosition;
}
