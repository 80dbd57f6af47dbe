/*
 * Serializable description of one sensor point, with a copy constructor that copies all six fields
 * one by one.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;

public class ClientSensorData implements Serializable {

    public int PointId;
    public String Name;
    public char Type;
    public int Nr;
    public String Rfid;
    public boolean Connected;

    public ClientSensorData() {

    }

    /**
     * String fields end up referring to the same immutable objects as the source; a null source
     * throws.
     */
    public ClientSensorData(ClientSensorData source) {
        this.PointId = source.PointId;
        this.Name = source.Name;
        this.Type = source.Type;
        this.Nr = source.Nr;
        this.Rfid = source.Rfid;
        this.Connected = source.Connected;
    }
}
