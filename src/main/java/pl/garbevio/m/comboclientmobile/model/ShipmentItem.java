/*
 * One item of a shipment, with recipient, position, odometer readings, times, status and
 * optimal-route data. It is searchable by Title and identified by ShipmentItemId widened to long.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;
import java.util.Date;

import pl.garbevio.m.comboclientmobile.base.Searchable;

public class ShipmentItem implements Serializable, Searchable {

    public int ShipmentItemId;
    public int ShipmentId;
    public String Description;
    public ShipmentRecipient Recipient;
    public int PointId;
    public int Latitude;
    public int Longitude;
    public double StartOdometer;
    public double StopOdometer;
    public int CompanyId;
    public int UserId;
    public int Status;
    public Date StartTime;
    public Date StopTime;
    public int TypeMask;
    public String ExternalShipmentItemId;
    public String Title;
    public int Index;

    public String Id;
    public String OptimalRoutePoints;
    public double OptimalRouteTime;
    public double OptimalRouteDistance;

    public boolean CanBeSetAsCurrentShipmentItem = true;

    /**
     * Negative constants kept apart from regular ids; this class itself never reads them.
     */
    public static final int SPECIAL_ID_BASE = -1;
    public static final int SPECIAL_ID_START = -2;

    /**
     * Named integer codes from 1 to 4; nothing in this class compares Status with them.
     */
    public static final int IsWaiting = 1;
    public static final int IsProcessing = 2;
    public static final int IsRealized = 3;
    public static final int IsNotRealized = 4;

    public int Range = 300;

    @Override
    public long getId() {
        return this.ShipmentItemId;
    }

    @Override
    public boolean meetsCondition(CharSequence sequence) {
        // Case-insensitive substring test on Title, so "ab" matches "xAbY"; a null Title throws.
        return Title.toUpperCase().contains(sequence.toString().toUpperCase());
    }
}
