/*
 * Mutable integer X and Y pair; the no-argument constructor leaves both at zero.
 */
package pl.garbevio.m.comboclientmobile.model;

public class MapPoint {
    public int X, Y;
    public MapPoint() {}
}
