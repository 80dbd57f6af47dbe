/*
 * Holds device configuration values as raw strings, filled through the setters. Every getter turns
 * a null field into "", so a reader such as Settings can call contentEquals on the result without
 * a null check. A field that was never set reads the same as one set to "".
 */
package pl.garbevio.m.comboclientmobile.model;

public class Device {

    private String energyOrDefault;
    private String energy;
    private String powerOff;
    private String xmlEmpty;
    private String voiceNumber0;
    private String recordingMode;

    public String getEnergy() {
        return energy != null ? energy : "";
    }

    public String getEnergyOrDefault() {
        return energyOrDefault != null ? energyOrDefault : "";
    }

    public String getPowerOff() {
        return powerOff != null ? powerOff : "";
    }

    public String getRecordingMode() {
        return recordingMode != null ? recordingMode : "";
    }

    public String getVoiceNumber0() {
        return voiceNumber0 != null ? voiceNumber0 : "";
    }

    /**
     * Named like a boolean test, but returns the stored xmlEmpty string, which only setIsXMLEmpty
     * writes. It follows the same null-to-"" rule as the other getters.
     */
    public String isXMLEmpty() {
        return xmlEmpty != null ? xmlEmpty : "";
    }

    public void setEnergy(String e) {
        this.energy = e;
    }

    public void setEnergyOrDefault(String eOD) {
        this.energyOrDefault = eOD;
    }

    public void setIsXMLEmpty(String isXMLEmpty) {
        this.xmlEmpty = isXMLEmpty;
    }

    public void setPowerOff(String po) {
        this.powerOff = po;
    }

    public void setRecordingMode(String rM) {
        this.recordingMode = rM;
    }

    public void setVoiceNumber0(String voiceNumber0) {this.voiceNumber0 = voiceNumber0;}
}
