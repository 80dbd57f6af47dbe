/*
 * Shipments in List together with a separate TotalRows count.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;

public class ShipmentList {
    public int TotalRows;
    public ArrayList<SimpleShipment> List;
}
