/*
 * Orders events by start time and breaks ties by stop time only when both events have one;
 * otherwise equal starts compare as 0. StartTime must be non-null on both sides.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.Comparator;

public class ClientSimpleEventDataTimeComparator implements Comparator<ClientSimpleEventData> {
    @Override
    public int compare(ClientSimpleEventData lhs, ClientSimpleEventData rhs) {
        int startOrder = lhs.StartTime.compareTo(rhs.StartTime);

        if (startOrder == 0 && lhs.StopTime != null && rhs.StopTime != null) {
            return lhs.StopTime.compareTo(rhs.StopTime);
        } else {
            return startOrder;
        }
    }

    @Override
    public boolean equals(Object object) {
        return this == object;
    }
}
