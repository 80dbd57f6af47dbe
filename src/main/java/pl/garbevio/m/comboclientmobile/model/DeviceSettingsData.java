/*
 * Carries one device's settings with nested Device and Alarms parts, plus two helpers that reduce
 * the on/off strings to "1" or "0".
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.Date;

public class DeviceSettingsData {
    public String BuzzOn;
    public Device Device;
    public Alarms Alarms;
    public String KeyBeepOn;
    public String MicOn;
    public Date RequestTime;
    public Date CompletionTime;
    public String Version;
    public String HW_Version;
    public String Log;
    public String ConfigXmlWithoutVersion;
    public String ConfigXml;

    public String getBuzzOnOrDefault() {
        // Gives "1" only when BuzzOn and KeyBeepOn are both "1"; for example, BuzzOn "1" with
        // KeyBeepOn null gives "0".
        return (BuzzOn != null && BuzzOn.length() > 0 && BuzzOn.equalsIgnoreCase("1")) && (KeyBeepOn != null && KeyBeepOn.length()>0 && KeyBeepOn.equalsIgnoreCase("1")) ? "1" : "0";
    }

    public String getMicOnOrDefault() {
        // Null, "" or "0" give "0"; any other value is returned unchanged, so "2" stays "2".
        return (MicOn == null || MicOn.length() == 0 || MicOn.equalsIgnoreCase("0")) ? "0" : MicOn;
    }

}
