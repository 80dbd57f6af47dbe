/*
 * Record holding a note on object inactivity and an availability flag.
 */
package pl.garbevio.m.comboclientmobile.model;

public class AltTaxiRecord {
    public String ObjInactivityNote;
    public boolean IsAvailable;
}
