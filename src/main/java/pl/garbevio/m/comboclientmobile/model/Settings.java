/*
 * Settings for one object, built either from explicit values or from DeviceSettingsData, where
 * "1"/"0" strings become booleans. The no-argument constructor leaves booleans false, strings null
 * and SignalFrequency "".
 */
package pl.garbevio.m.comboclientmobile.model;

public class Settings {

    public String ObjName;
    public boolean TurnOffAvailable;
    public String EnergyPolicy;
    public boolean AlarmButton;
    public boolean DeadMan;
    public boolean IsEnergyPolicySet;

    public boolean VoiceAlarm;
    public boolean TagEnterRadiusAlarm;
    public boolean TagExitFromRadiusAlarm;
    public boolean TagMoveAlarm;

    public boolean VoiceNumber0;
    public String VoicePhoneNumber;

    public String Buzz;
    public boolean IsBuzzOn;

    public String SignalFrequency = ""; //Recording Mode

    public int Scenario;

    public Settings() {
    }

    public Settings(String objName, boolean tOA, boolean pw, boolean aBS, boolean voiceNumber0, String voicePhoneNumber, boolean isBuzzOn) {
        ObjName = objName;
        TurnOffAvailable = tOA;
        // A true flag maps to policy "2" and false maps to "1". This constructor leaves
        // IsEnergyPolicySet false either way.
        EnergyPolicy = pw ? "2" : "1";
        AlarmButton = aBS;
        // Alarm button and turn-off are never both on here: when both are true, TurnOffAvailable
        // ends false.
        if (AlarmButton && TurnOffAvailable) {
            TurnOffAvailable = false;
        }
        VoiceNumber0 = voiceNumber0;
        VoicePhoneNumber = voicePhoneNumber;
        Buzz = isBuzzOn ? "1" : "0";
        IsBuzzOn = isBuzzOn;
        DeadMan = false;
    }

    public Settings(DeviceSettingsData deviceSettingsData) {

        // A null argument, or a null Device or Alarms part, leaves the matching fields at their
        // defaults.
        if (deviceSettingsData != null) {
            if (deviceSettingsData.Device != null) {
                // Device getters return "" for null, so these contentEquals calls do not throw on
                // unset values.
                TurnOffAvailable = deviceSettingsData.Device.getPowerOff().contentEquals("1");
                SignalFrequency = deviceSettingsData.Device.getRecordingMode();
                EnergyPolicy = deviceSettingsData.Device.getEnergy();
                IsEnergyPolicySet = deviceSettingsData.Device.getEnergy().contentEquals("2");
                VoicePhoneNumber = deviceSettingsData.Device.getVoiceNumber0();
            }
            if (deviceSettingsData.Alarms != null) {
                VoiceAlarm = deviceSettingsData.Alarms.getVoiceAlarm().contentEquals("1");
                AlarmButton = deviceSettingsData.Alarms.getAlarmButton().contentEquals("1");
                DeadMan = deviceSettingsData.Alarms.getDeadManAlarm().contentEquals("1");
            }
            // Buzz keeps the raw BuzzOn string, possibly null, while IsBuzzOn needs both BuzzOn
            // and KeyBeepOn to be "1".
            Buzz = deviceSettingsData.BuzzOn;
            IsBuzzOn = deviceSettingsData.getBuzzOnOrDefault().contentEquals("1");
            // True only when MicOn is exactly "1". Another nonzero value such as "2" passes
            // through getMicOnOrDefault unchanged and gives false.
            VoiceNumber0 = deviceSettingsData.getMicOnOrDefault().contentEquals("1");
        }
    }
}
