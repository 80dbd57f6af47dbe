/*
 * One day's distance split, in meters, between shipment and non-shipment driving.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.Date;

public class ShipmentDistancesRow {
    public Date Day;
    public double ShipmentDistanceInMeters;
    public double NonShipmentDistanceInMeters;
}
