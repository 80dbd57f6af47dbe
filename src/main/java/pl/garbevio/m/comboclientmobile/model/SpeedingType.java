package pl.garbevio.m.comboclientmobile.model;

/**
 * Speeding levels No, Low and Medium with fixed integer codes 0 to 2.
 */
public enum SpeedingType {
    No(0),
    Low(1),
    Medium(2);

    private int value;

    SpeedingType(int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }
}
