/*
 * Serializable state of one sensor input: its number, on flag, battery flag and range.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;

public class ClientSensorInputData implements Serializable{
    public int Nr;
    public boolean On;
    public boolean Battery;
    public int Range;
}
