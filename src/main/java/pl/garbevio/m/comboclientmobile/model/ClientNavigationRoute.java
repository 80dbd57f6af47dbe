/*
 * A navigation route as map points, with length, travel time, and start and stop addresses.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;

public class ClientNavigationRoute {
    public ArrayList<MapPoint> Route;
    public Integer Length;
    public Long TravelTime;
    public String StartAddress;
    public String StopAddress;

}
