/*
 * Describes one day of activity for an object: totals, counts and the list of stops. Days sort
 * newest first through COMPARATOR and are identified by the time of their Date. getStopNamesString
 * builds a route label from the stops. For more than three stops it calls findIntermediateStop,
 * which takes the middle stops longest first from getSortedStops and sortStopsByDuration. The
 * first and last stops then frame the label, with one middle stop between them.
 */
package pl.garbevio.m.comboclientmobile.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import pl.garbevio.m.comboclientmobile.base.Searchable;

public class HistoryDayData implements Searchable {

    public int ObjId;
    public int RecCount;
    public int AlertsCount;
    public Date Date;
    public double Distance;
    public Date StopTime;
    public int WorkingTime;
    public int ShipmentItemsCount;
    public int SummaryNote;
    public int Economy;
    public int Safety;
    public int Suspension;
    public int HighAccelerationRecCount;
    public int HighBrakingRecCount;
    public int HighBumpsRecCount;
    public int HighRotaRecCount;
    public int HighSideForceRecCount;
    public int HighSpeedingRecCount;
    public int WarningsCount;
    public ArrayList<Stop> Stops;

    private boolean selected;

    public HistoryDayData() {}

    public static final Comparator<HistoryDayData> COMPARATOR = new Comparator<HistoryDayData>() {

        @Override
        public int compare(HistoryDayData lhs, HistoryDayData rhs) {
            // Compares Date in descending order, so the latest day comes first; a null Date on
            // either side throws.
            return rhs.Date.compareTo(lhs.Date);
        }
    };

    /**
     * Sorts a copy by Duration, longest first. The subList drops the first stop and the last one;
     * fewer than two stops throws, and exactly two gives an empty list.
     */
    protected static ArrayList<Stop> sortStopsByDuration(ArrayList<Stop> allStops) {

        ArrayList<Stop> stops = new ArrayList<>();
        stops.addAll(allStops.subList(1, allStops.size() -1));

        Collections.sort(stops, new Comparator<Stop>() {
            @Override
            public int compare(Stop lhs, Stop rhs) {
                // The arguments are swapped so that the larger Duration sorts first.
                return Integer.valueOf(rhs.Duration).compareTo(Integer.valueOf(lhs.Duration));
            }
        });
        return stops;
    }

    @Override
    public boolean meetsCondition(CharSequence sequence) {
        // Returns false for every sequence.
        return false;
    }

    public float getAvgSummaryNote () {
        // Divides by 20 as a float, so a SummaryNote of 90 gives 4.5.
        return SummaryNote / 20f;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setIsSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public long getId() {
        // The id is the Date in milliseconds, so two rows with equal Date share an id, and a null
        // Date throws.
        return this.Date.getTime();
    }

    public String getStopNamesString() {
        Stop intermediateStop;
        String ret = "";
        if (Stops != null && Stops.size() != 0) {
            // Up to three stops are joined in full, such as "A - B - C", and one stop gives just
            // "A". Null or empty Stops gives "".
            if (Stops.size() > 3) {
                intermediateStop = findIntermediateStop();
                int interStopIndex = Stops.indexOf(intermediateStop);
                ret += Stops.get(0).City;
                // An ellipsis marks stops skipped on that side. With five stops A to E and the
                // chosen stop at index 2 the label is "A - ... - C - ... - E"; at index 1 it is "A
                // - B - ... - E".
                ret += interStopIndex > 1 ? " - ... - " : " - ";
                ret += intermediateStop.City;
                ret += interStopIndex < Stops.size() -2 ? " - ... - " : " - ";
                ret += Stops.get(Stops.size() -1).City;

            } else {
                for (int i=0;i<Stops.size();i++) {

                    ret += Stops.get(i).City;
                    if (i != Stops.size() -1) ret += " - ";
                }
            }
        }
        return ret;
    }

    /**
     * Picks the longest stop whose city differs from both the first and the last stop. When none
     * differs, falls back to the longest one. Requires more than two stops, or the sorted list
     * is empty.
     */
    protected Stop findIntermediateStop() {

        ArrayList<Stop> stops = getSortedStops();

        for(Stop s : stops) {
            // Stops are scanned longest first, so the first match is the longest stop in a third
            // city.
            if (!s.City.equals(Stops.get(0).City) && !s.City.equals(Stops.get(Stops.size()-1).City)) return s;
        }
        return stops.get(0);
    }

    protected ArrayList<Stop> getSortedStops() { return sortStopsByDuration(Stops); }
}
