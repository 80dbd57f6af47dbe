/*
 * Totals for one shipment item: distance and time measured along the optimal route and along the
 * track.
 */
package pl.garbevio.m.comboclientmobile.model;

public class ShipmentItemRealizationSummary {
    public int ShipmentId;
    public int ShipmentItemId;
    public double TotalDistanceFromOptimalRoute;
    public double TotalDistanceFromTrack;
    public TimeSpan TotalTimeFromOptimalRoute;
    public TimeSpan TotalTimeFromTrack;
}
