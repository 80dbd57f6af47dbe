/*
 * Stop kinds, each with a fixed integer code from 0 to 7 returned by getValue, independent of
 * declaration order.
 */
package pl.garbevio.m.comboclientmobile.model;

public enum StopTypes {
    Empty(0),
    IsEngineStop(1),
    IsStopWithEngine(2),
    IsStopWithDriver(3),
    IsNightStop(4),
    IsRFIDClick(5),
    IsStopByUser(6),
    IsStopBySuspension(7);

    private int value;

    StopTypes(int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }
}
