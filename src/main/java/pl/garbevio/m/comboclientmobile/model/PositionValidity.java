/*
 * Position validity levels from No to Valid3d, each mapped to a fixed integer code by getValue.
 */
package pl.garbevio.m.comboclientmobile.model;

public enum PositionValidity {
    No(0),
    Invalid(1),
    Valid2d(2),
    Valid3d(3);

    private int value;

    PositionValidity(int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }
}
