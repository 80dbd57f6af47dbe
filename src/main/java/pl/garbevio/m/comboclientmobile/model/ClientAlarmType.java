/*
 * Alarm kinds, each with a fixed integer code from 0 to 8, read through getValue.
 */
package pl.garbevio.m.comboclientmobile.model;

public enum ClientAlarmType {
    None(0),
    Alarmed(1),
    AlarmDigital(2),
    AlarmAnalog(3),
    Shipment(4),
    AlarmRange(5),
    AlarmCorridor(6),
    RFIDIcon(7),
    AlarmSchedule(8);

    /**
     * The code comes from the constructor rather than ordinal(), so reordering the constants
     * leaves the codes unchanged.
     */
    private int value;

    ClientAlarmType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
