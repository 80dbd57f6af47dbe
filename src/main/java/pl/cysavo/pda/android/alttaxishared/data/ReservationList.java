/*
 * List of reservations that reports whether any entry is a pending reservation or an active usage.
 * Each check stops at the first match and returns false for an empty list.
 */
package pl.cysavo.pda.android.alttaxishared.data;

import java.util.ArrayList;

public class ReservationList extends ArrayList<ReservationData> {

    public boolean isActiveReservation() {
        for (ReservationData rd : this) {
            if (rd.isActiveReservation())
                return true;
        }

        return false;
    }

    public boolean isActiveUsage() {
        for (ReservationData rd : this) {
            if (rd.isActiveUsage())
                return true;
        }

        return false;
    }
}
