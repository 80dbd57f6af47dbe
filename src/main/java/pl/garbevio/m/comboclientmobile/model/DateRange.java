/*
 * Pair of start and stop Dates; toString joins both, so both must be set before it is called.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;
import java.util.Date;

public class DateRange implements Serializable {
    public DateRange(Date startTime, Date stopTime) {
        StartTime = startTime;
        StopTime = stopTime;
    }

    public DateRange() {

    }

    public Date StartTime;
    public Date StopTime;

    @Override
    public String toString() {
        return StartTime.toString() + " - " + StopTime.toString();
    }
}
