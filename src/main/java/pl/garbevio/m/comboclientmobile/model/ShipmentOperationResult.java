/*
 * Result of a shipment operation: a status code, a title, and the shipment and item ids.
 */
package pl.garbevio.m.comboclientmobile.model;

public class ShipmentOperationResult {
    public int StatusCode;
    public String OperationTitle;
    public int ShipmentId;
    public int ShipmentItemId;
}
