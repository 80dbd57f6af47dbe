/*
 * Summary of one shipment with its items and progress, searchable by ListId and identified by
 * ShipmentId. getColor turns the realization percentage into one of three colors.
 */
package pl.garbevio.m.comboclientmobile.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Date;

import pl.garbevio.m.comboclientmobile.base.Searchable;

public class SimpleShipment implements Searchable {
    public int CompanyId;
    public int ShipmentId;
    public String ListId;
    public String Description;
    public int ShipmentType;
    public int ObjId;
    public String ObjName;
    public Date ShipmentDay;
    public int MinVisitTime;
    public Date StopTime;
    public int ShipmentItemsCount;
    public double ShipmentItemsRealisation;
    public ArrayList<ShipmentItem> ShipmentItemsList;
    public int FinishedTasksNumber;
    public int CurrentlyProcessedTasksNumber;

    /**
     * The values are distinct powers of two, so several types can be combined in one bit mask; for
     * example, Online | Rent = 96.
     */
    public enum ShipmentTypes {
        HistoryStop(1),
        CompanyStatuses(2),
        WagonReading(4),
        Holiday(8),
        Automatic(16),
        Online(32),
        Rent(64),
        Transport(128),
        AltFleet(256),
        CreditCardTest(512),
        AltFleet_Reservation(1024),
        AltFleet_Relocation(2048),
        AltFleet_Service(4096);

        private int value;

        ShipmentTypes(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }

    public int getColor() {
        // Exactly 100 gets the first color. Values from 80 up to just below 100, and anything
        // above 100, get the second, such as 99.9 or 120. Everything below 80 gets red.
        if (ShipmentItemsRealisation == 100) return Color.argb(255, 76, 175, 80);
        if (ShipmentItemsRealisation >= 80) return Color.argb(255, 255, 152, 0);
        return Color.argb(255, 244, 67, 54); // Red
    }

    @Override
    public long getId() {
        return ShipmentId;
    }

    @Override
    public boolean meetsCondition(CharSequence sequence) {
        // Case-insensitive substring test on ListId; a null ListId throws.
        return this.ListId.toUpperCase().contains(sequence.toString().toUpperCase());
    }
}
