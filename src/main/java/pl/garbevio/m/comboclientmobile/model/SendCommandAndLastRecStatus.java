/*
 * Combined status of a sent command and the object's last record. It holds the command's status
 * code, guid and timestamps from insertion to timeout, and the last record's id, times, GPS and
 * connection flags and active inputs.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;
import java.util.Date;

public class SendCommandAndLastRecStatus {
    public int CmdStatus;
    public long LastRecId;
    public String CmdGuid;
    public boolean LastRecIsValidGps;
    public boolean LastRecIsConnected;
    public boolean CmdIsExpired;
    public Date LastRecTime;
    public Date LastRecGpsTime;
    public Date CmdInsertTime;
    public Date CmdSentTime;
    public Date CmdResponseTime;
    public Date CmdTimeout;
    public ArrayList<Integer> LastRecActiveInputs;
    public int ObjId;

    public SendCommandAndLastRecStatus() {}
}
