/*
 * Keeps a rectangular area rule entirely inside the semicolon-separated EventValidityInGeoArea
 * string and exposes it as a polygon overlay. Each getter re-parses that string and each setter
 * rewrites one field, so the layout must hold: index 3 and 4 hold the X and Y ranges, and index 5
 * and 6 hold longitude and latitude times one million. Corners, containment and the size label are
 * all derived from the center and ranges through GeoUtils offsets.
 */
package pl.cysavo.pda.android.shared.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.apache.commons.lang3.NotImplementedException;

import pl.cysavo.pda.android.shared.helpers.DisplayUtils;
import pl.cysavo.pda.android.shared.helpers.GeoUtils;
import pl.cysavo.pda.android.shared.helpers.LabelFormatter;
import pl.cysavo.pda.android.shared.map.overlay.PolygonOverlay;
import pl.garbevio.m.comboclientmobile.model.ClientRuleAction;
import pl.garbevio.m.comboclientmobile.model.DbEventData;

public class RectangleAreaRuleData extends AreaRuleData implements PolygonOverlay {
    /**
     * Zero or less means the density-based default from getDefaultWidth is used, 8 on high-density
     * screens and 4 otherwise.
     */
    private int customWidth = 0;

    /**
     * Recognizes stored data as a rectangle rule by event type 'C' and a geo string whose first
     * field is 11.
     */
    public static boolean isRectangleAreaRuleData(DbEventData data) {
        return data.EventType == 'C' &&
                data.EventValidityInGeoArea != null &&
                data.EventValidityInGeoArea.startsWith("11;");
    }

    public RectangleAreaRuleData(DbEventData data) {
        super(data);
    }


    public RectangleAreaRuleData(int id, String name, String recipient, ClientRuleAction emailAction, LatLng center, int rangeX, int rangeY) {
        super(id, name, recipient, emailAction);

        this.eventData.EventType = 'C';
        // The template must be in place before the setters below, because they split it and write
        // indexes 3 to 6.
        this.eventData.EventValidityInGeoArea = "11;;0;;;;;";

        setCenter(center);
        setRangeX(rangeX);
        setRangeY(rangeY);
    }

    protected int getDefaultWidth(Context ctx) {
        return DisplayUtils.isHighDensity(ctx) ? 8 : 4;
    }

    @Override
    public ArrayList<LatLng> getPoints() {
        // Corners are added clockwise from the top-left, and each is recomputed from the center
        // and ranges on every call.
        ArrayList<LatLng> result = new ArrayList<>();

        result.add(getTopLeft());
        result.add(getTopRight());
        result.add(getBottomRight());
        result.add(getBottomLeft());

        return result;
    }

    public void setWidth(int width) {
        customWidth = width;
    }

    @Override
    public int getWidth(Context ctx) {
        if (customWidth > 0)
            return customWidth;
        else
            return getDefaultWidth(ctx);
    }

    public boolean isNotImportant()
    {
        return false;
    }

    public void setNotImportant(boolean value)
    {
        throw new NotImplementedException("This feature is currently not supported");
    }

    public LatLng getTopLeft() {
        return GeoUtils.offsetNorthWest(getCenter(), getRangeX(), getRangeY());
    }

    public LatLng getBottomLeft() {
        return GeoUtils.offsetSouthWest(getCenter(), getRangeX(), getRangeY());
    }

    public LatLng getTopRight() {
        return GeoUtils.offsetNorthEast(getCenter(), getRangeX(), getRangeY());
    }

    public LatLng getBottomRight() {
        return GeoUtils.offsetSouthEast(getCenter(), getRangeX(), getRangeY());
    }

    /**
     * Tests the point against the corner latitudes and longitudes, inclusive on all edges.
     */
    public boolean isInner(LatLng point)
    {
        return (point.latitude >= this.getBottomLeft().latitude) &&
                (point.latitude <= this.getTopLeft().latitude) &&
                (point.longitude >= this.getTopLeft().longitude) &&
                (point.longitude <= this.getTopRight().longitude);
    }

    public String getDescription() {
        LabelFormatter formatter = new LabelFormatter("km");
        // Each side is twice its range: a range of 600 gives 1200, which goes to the km formatter
        // as 1.2, while a range of 300 gives "600m".
        return ((getRangeX() * 2) >= 1000 ? formatter.formatValue((getRangeX()*2F) / 1000F) : Integer.toString(getRangeX()*2) + "m") +
                " x " +
                ((getRangeY() * 2) >= 1000 ? formatter.formatValue((getRangeY()*2F) / 1000F) : Integer.toString(getRangeY()*2) + "m");
    }

    public int getRangeX() {
        // Throws NumberFormatException if field 3 is empty or not an integer.
        return Integer.parseInt(eventData.EventValidityInGeoArea.split(";", -1)[3]);
    }

    public void setRangeX(int rangeX) {
        // The limit of -1 keeps trailing empty fields, so join restores the same number of fields.
        String[] parts = eventData.EventValidityInGeoArea.split(";", -1);
        parts[3] = Integer.toString(rangeX);
        eventData.EventValidityInGeoArea = TextUtils.join(";", parts);
    }

    public int getRangeY() {
        return Integer.parseInt(eventData.EventValidityInGeoArea.split(";", -1)[4]);
    }

    public void setRangeY(int rangeY) {
        String[] parts = eventData.EventValidityInGeoArea.split(";", -1);
        parts[4] = Integer.toString(rangeY);
        eventData.EventValidityInGeoArea = TextUtils.join(";", parts);
    }

    public LatLng getCenter() {
        String[] parts = eventData.EventValidityInGeoArea.split(";", -1);
        double lat = Double.parseDouble(parts[6]) / 1000000d;
        double lng = Double.parseDouble(parts[5]) / 1000000d;
        return new LatLng(lat, lng);
    }

    public void setCenter(LatLng center) {
        String[] parts = eventData.EventValidityInGeoArea.split(";", -1);
        // Coordinates are stored as whole millionths of a degree, truncated toward zero, so
        // latitude 52.1234567 becomes 52123456.
        parts[6] = Integer.toString((int)(center.latitude * 1000000d));
        parts[5] = Integer.toString((int)(center.longitude * 1000000d));
        eventData.EventValidityInGeoArea = TextUtils.join(";", parts);
    }

    public void setPoints(ArrayList<LatLng> latLngs)
    {
        throw new RuntimeException("Points in AreaRuleData can not be set directly - use setRangeX()/setRangeY(), and setCenter() instead");
    }

    @Override
    public LatLng getCenterPoint() {
        return getCenter();
    }

    @Override
    public boolean isInBounds(Pair<LatLng, LatLng> bounds) {
        // Only the center is tested. bounds.first acts as the north-west corner and bounds.second
        // as the south-east corner, both inclusive.
        final LatLng position = this.getCenterPoint();
        return position.longitude >= bounds.first.longitude && position.longitude <= bounds.second.longitude &&
               position.latitude <= bounds.first.latitude && position.latitude >= bounds.second.latitude;
    }

}
