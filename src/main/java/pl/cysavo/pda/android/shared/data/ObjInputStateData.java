/*
 * Holds a snapshot of vehicle state flags next to the raw SourceBytes, and renders it as strings
 * of two-letter codes. DiffToString lists only the flags that changed between two snapshots, and
 * toShortString writes every flag plus the raw bytes as hex. isValidForFinishRent checks the flag
 * combination needed to finish a rental.
 */
package pl.cysavo.pda.android.shared.data;

import java.io.Serializable;
import java.util.Date;

import pl.cysavo.pda.android.shared.helpers.DateUtils;
import pl.garbevio.m.comboclientmobile.tools.AesHexCipher;

public class ObjInputStateData implements Serializable
{
    public long RecId;
    /**
     * Raw bytes kept with the flags; toShortString renders them as hex after the BIN: code.
     */
    public byte[] SourceBytes;
    /**
     * Set once when the instance is constructed, from DateUtils.utcNow().
     */
    public Date CreationTime = DateUtils.utcNow();

    public boolean DoorsClosed;
    public boolean WindowsClosed;
    public boolean EngineOff;
    public boolean IgnitionOff;
    public boolean StarterLock;
    public boolean LocksOpen;
    public boolean HazardLights;
    public boolean DippedBeam;
    public boolean EngineHoodOpen;
    public boolean AutoGearboxStateP;

    /**
     * Adds a "code:old|new;" entry for each flag that differs, in field order. It returns an empty
     * string when either argument is null or nothing changed. For example, DoorsClosed going true
     * to false and DippedBeam going false to true give "DC:1|0;DB:0|1;".
     */
    public static String DiffToString(ObjInputStateData older, ObjInputStateData newer)
    {
        StringBuilder result = new StringBuilder();
             
        if(older != null && newer != null)
        {
            if(older.DoorsClosed != newer.DoorsClosed) 
                result.append("DC:").append(older.DoorsClosed ? "1" : "0").append("|").append(newer.DoorsClosed ? "1" : "0").append(";");

            if(older.WindowsClosed != newer.WindowsClosed) 
                result.append("WC:").append(older.WindowsClosed ? "1" : "0").append("|").append(newer.WindowsClosed ? "1" : "0").append(";");                   

            if(older.EngineOff != newer.EngineOff) 
                result.append("EO:").append(older.EngineOff ? "1" : "0").append("|").append(newer.EngineOff ? "1" : "0").append(";");

            if(older.IgnitionOff != newer.IgnitionOff) 
                result.append("IO:").append(older.IgnitionOff ? "1" : "0").append("|").append(newer.IgnitionOff ? "1" : "0").append(";");

            if(older.StarterLock != newer.StarterLock) 
                result.append("SL:").append(older.StarterLock ? "1" : "0").append("|").append(newer.StarterLock ? "1" : "0").append(";");

            if(older.LocksOpen != newer.LocksOpen) 
                result.append("LO:").append(older.LocksOpen ? "1" : "0").append("|").append(newer.LocksOpen ? "1" : "0").append(";");

            if(older.HazardLights != newer.HazardLights) 
                result.append("HL:").append(older.HazardLights ? "1" : "0").append("|").append(newer.HazardLights ? "1" : "0").append(";");                    

            if(older.DippedBeam != newer.DippedBeam) 
                result.append("DB:").append(older.DippedBeam ? "1" : "0").append("|").append(newer.DippedBeam ? "1" : "0").append(";");                

            if(older.EngineHoodOpen != newer.EngineHoodOpen) 
                result.append("EH:").append(older.EngineHoodOpen ? "1" : "0").append("|").append(newer.EngineHoodOpen ? "1" : "0").append(";");            

            if(older.AutoGearboxStateP != newer.AutoGearboxStateP) 
                result.append("AG:").append(older.AutoGearboxStateP ? "1" : "0").append("|").append(newer.AutoGearboxStateP ? "1" : "0").append(";");                        
        }

        return result.toString();
    }
    
    /**
     * Requires ignition off, doors and windows closed, hazard lights, dipped beam and hood off or
     * closed, and AutoGearboxStateP set. EngineOff, StarterLock and LocksOpen play no part.
     */
    public boolean isValidForFinishRent()
    {
        return this.IgnitionOff && this.DoorsClosed && this.WindowsClosed && 
               !this.HazardLights && !this.EngineHoodOpen && !this.DippedBeam && this.AutoGearboxStateP;
    }

    public String toShortString()
    {
        // Writes every flag as code:1 or code:0 followed by a semicolon, in the same order and
        // codes as DiffToString, so a snapshot with only DoorsClosed set starts "DC:1;WC:0;".
        return new StringBuilder()
        .append("DC:").append(this.DoorsClosed ? "1" : "0").append(";")
        .append("WC:").append(this.WindowsClosed ? "1" : "0").append(";")
        .append("EO:").append(this.EngineOff ? "1" : "0").append(";")
        .append("IO:").append(this.IgnitionOff ? "1" : "0").append(";")
        .append("SL:").append(this.StarterLock ? "1" : "0").append(";")
        .append("LO:").append(this.LocksOpen ? "1" : "0").append(";")
        .append("HL:").append(this.HazardLights ? "1" : "0").append(";")                    
        .append("DB:").append(this.DippedBeam ? "1" : "0").append(";")                
        .append("EH:").append(this.EngineHoodOpen ? "1" : "0").append(";")            
        .append("AG:").append(this.AutoGearboxStateP ? "1" : "0").append(";")
        .append("BIN:" + AesHexCipher.toHex(this.SourceBytes))
        .toString();
    }    
}
