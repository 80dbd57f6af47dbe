/*
 * Public-field holder that pairs a shipment with its start and end shipment items.
 */
package pl.garbevio.m.comboclientmobile.model;

public class AddShipmentGoalModel {
    public SimpleShipment Shipment;
    public ShipmentItem StartShipmentItem;
    public ShipmentItem EndShipmentItem;
}
