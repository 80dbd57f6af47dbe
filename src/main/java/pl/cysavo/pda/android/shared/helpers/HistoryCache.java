/*
 * Process-wide, in-memory cache of history data with an expiry time for each entry, kept in two
 * static maps from each cached object to the epoch millisecond it expires at. Lookups scan the
 * keys and match by object id and dates rather than by map key. Unless expired entries are
 * requested, they drop an expired match along the way. The put methods replace any entry with the
 * same id and dates, and every method is static synchronized, so only one thread touches the maps
 * at a time.
 */
package pl.cysavo.pda.android.shared.helpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;

public class HistoryCache {

    // Basic cache implementation
    private static HashMap<HistoryExtendedData, Long> extendedDataExpiry = new HashMap<>();
    private static HashMap<HistoryDayData, Long> dayDataExpiry = new HashMap<>();

    public static synchronized HistoryExtendedData findExtendedData(int objId, Date startTime, Date stopTime,
                                                               boolean includeExpired) {
        // Iterates a copy of the keys, so entries can be removed from the map during a scan
        // without a ConcurrentModificationException.
        Iterator<HistoryExtendedData> it = new ArrayList(extendedDataExpiry.keySet()).iterator();
        HistoryExtendedData req;
        while (it.hasNext()) {
            req = it.next();
            // Dates match only when compareTo returns 0, i.e. their millisecond values are equal.
            if (req.getObj().getObjId() == objId &&
                    req.getStartTime().compareTo(startTime) == 0 && req.getStopTime().compareTo(stopTime) == 0) {

                long now = System.currentTimeMillis();
                // An expired match is evicted and reported as a miss; with includeExpired it is
                // returned regardless of age.
                if (now > extendedDataExpiry.get(req) && !includeExpired) {
                    extendedDataExpiry.remove(req);
                    return null;
                }

                return req;
            }
        }
        return null;
    }

    public static synchronized HistoryDayData findDayData(int objId, Date date, boolean includeExpired) {
        Iterator<HistoryDayData> it = new ArrayList(dayDataExpiry.keySet()).iterator();
        HistoryDayData req;
        while (it.hasNext()) {
            req = it.next();
            if (req.ObjId == objId && req.Date.compareTo(date) == 0) {
                long now = System.currentTimeMillis();
                if (now > dayDataExpiry.get(req) && !includeExpired) {
                    dayDataExpiry.remove(req);
                    return null;
                }
                return req;
            }
        }
        return null; // not found
    }

    public static synchronized void putExtendedData(HistoryExtendedData req, long expiresInSeconds) {
        // includeExpired is true so that even a stale entry with the same id and dates is found
        // and replaced rather than left beside the new one.
        HistoryExtendedData oldReq = findExtendedData(req.getObj().getObjId(), req.getStartTime(), req.getStopTime(),
                true);
        if (null != oldReq)
            extendedDataExpiry.remove(oldReq); // remove existing
        // put new request
        extendedDataExpiry.put(req, System.currentTimeMillis() + (expiresInSeconds * 1000));
    }

    /**
     * Expiry is now plus expiresInSeconds * 1000, e.g. 60 s stores a time 60000 ms ahead; with
     * zero, a lookup any later millisecond treats the entry as expired.
     */
    public static synchronized void putDayData(HistoryDayData req, long expiresInSeconds) {
        HistoryDayData oldReq = findDayData(req.ObjId, req.Date, true);
        if (null != oldReq)
            dayDataExpiry.remove(oldReq); // remove existing
        // put new request
        dayDataExpiry.put(req, System.currentTimeMillis() + (expiresInSeconds * 1000));
    }

    /**
     * Returns one entry per day from fromDate inclusive to toDate exclusive, stepping a day at a
     * time, or null if any day lacks a usable entry. If fromDate is not before toDate the loop
     * never runs, and the result is null rather than an empty list.
     */
    public static synchronized ArrayList<HistoryDayData> findDayDataRange(int objId, Date fromDate, Date toDate,
                                                                          boolean includeExpired) {
        ArrayList<HistoryDayData> dataRange = null;
        Date dataIt = fromDate;
        while (dataIt.getTime() < toDate.getTime()) {
            boolean foundData = false;
            Iterator<HistoryDayData> it = new ArrayList(dayDataExpiry.keySet()).iterator();
            HistoryDayData req;
            while (it.hasNext()) {
                req = it.next();
                if (req.ObjId == objId && req.Date.compareTo(dataIt) == 0) {
                    long now = System.currentTimeMillis();
                    // Unlike findDayData, an expired match is skipped and the scan continues, so
                    // another entry for the same day can still satisfy it.
                    if (now > dayDataExpiry.get(req) && !includeExpired) {
                        dayDataExpiry.remove(req);
                        continue;
                    }
                    foundData = true;
                    if (null == dataRange)
                        dataRange = new ArrayList<>();
                    dataRange.add(req);
                    break;
                }
            }

            if (!foundData)
                return null;
            // Example: from midnight of one day to midnight two days later, the loop checks two
            // days and returns two entries.
            dataIt = DateUtils.addDays(dataIt, 1);
        }
        return dataRange;
    }
}
