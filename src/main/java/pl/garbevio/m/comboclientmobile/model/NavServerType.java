/*
 * Navigation server kinds, each with an explicit integer code from getValue. The codes stay fixed
 * even if the constants are reordered.
 */
package pl.garbevio.m.comboclientmobile.model;

public enum NavServerType {
        Default(0),
        Teleatlas(1),
        EmapaAkis(2),
        TeleatlasRouting(3),
        TeleatlasRoutingOptimization(4),
        Navigo(5),
        Emapa(6),
        OpenStreet(7),
        MapBox(8),
        Google(9);

    private int value;

    NavServerType(int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }
}
