/*
 * Recipient name and postal address parts as strings; it is Serializable so that a ShipmentItem
 * holding one can serialize.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;

public class ShipmentRecipient implements Serializable {
    public String Name;
    public String Voivodship;
    public String City;
    public String Street;
    public String BuildingNumber;
    public String ZipCode;
    public String Country;
}
