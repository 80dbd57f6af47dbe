/*
 * Orders extended tracks by the start time of their wrapped track data, breaking ties by stop
 * time; equals counts only this same comparator instance as equal.
 */
package pl.cysavo.pda.android.shared.data;

import java.util.Comparator;

public class ClientTrackDataExtendedTimeComparator implements Comparator<ClientTrackDataExtended> {
    public int compare(ClientTrackDataExtended lhs, ClientTrackDataExtended rhs) {
        int cmp = lhs.clientTrackData.StartTime.compareTo(rhs.clientTrackData.StartTime);
        return cmp == 0 ? lhs.clientTrackData.StopTime.compareTo(rhs.clientTrackData.StopTime) : cmp;
    }

    public boolean equals(Object object) {
        return this == object;
    }
}
