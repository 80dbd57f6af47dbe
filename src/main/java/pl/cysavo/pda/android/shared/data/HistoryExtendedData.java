/*
 * Assembles a history view for one object between two times from raw traces, sub-traces, track
 * sections, events and shipment items. The constructor first turns exceed records in the sections
 * into extra events, skipping the features that a given event on the same record already reports,
 * then sorts all events by start time. buildTracks wraps each trace with its records and events.
 * Merged traces then get the sub-tracks they contain as children, and the trace just before a
 * shipment-item realization receives that item's optimal route. When the caller passes an events
 * list that is not null, the list is extended in place.
 */
package pl.cysavo.pda.android.shared.data;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import pl.garbevio.m.comboclientmobile.model.CalcRecStateFeatures;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;
import pl.garbevio.m.comboclientmobile.model.ClientTrackData;
import pl.garbevio.m.comboclientmobile.model.ShipmentItem;
import pl.garbevio.m.comboclientmobile.model.SummaryRow;
import pl.garbevio.m.comboclientmobile.model.TrackSection;

public class HistoryExtendedData {
    private ClientObjDataExtended obj;
    private Date startTime;
    private Date stopTime;
    private ArrayList<ClientTrackDataExtended> tracks;
    private ArrayList<ClientTrackDataExtended> subTracks;
    private ArrayList<TrackSection> trackSections;
    private ArrayList<ClientSimpleEventData> events;
    private ArrayList<AreaRuleData> areas;
    private SummaryRow summaryRow;
    private DrivingStyleData drivingStyleData;

    public HistoryExtendedData(Context context, ClientObjDataExtended obj, Date startTime, Date stopTime,
                               ArrayList<ClientTrackData> traces, ArrayList<ClientTrackData> subTraces, ArrayList<TrackSection> trackSections,
                               ArrayList<ClientSimpleEventData> events, ArrayList<AreaRuleData> areas, ArrayList<ShipmentItem> shipmentItems,
                               SummaryRow summaryRow, DrivingStyleData drivingStyleData) {

        this.obj = obj;
        this.startTime = startTime;
        this.stopTime = stopTime;
        // exceeds keys the built exceed events by record id, so each record yields at most one;
        // eventsMap groups the given events by the record they start at.
        HashMap<Long, ClientSimpleEventData> exceeds = new HashMap<>();
        HashMap<Long, ArrayList<ClientSimpleEventData>> eventsMap = new HashMap<>();

        if (events != null) {
            for (ClientSimpleEventData data : events) {
                if (!eventsMap.containsKey(data.StartRecId)) {
                    eventsMap.put(data.StartRecId, new ArrayList<ClientSimpleEventData>());
                }
                eventsMap.get(data.StartRecId).add(data);
            }
        }

        if (trackSections != null) {
            for (TrackSection section : trackSections) {
                for (ClientRecData rec : section.recs) {
                    // A record without a matching event becomes an exceed event directly.
                    if (rec.isExceed() && !exceeds.containsKey(rec.RecId)) {
                        if (!eventsMap.containsKey(rec.RecId)) {
                            exceeds.put(rec.RecId, rec.createExceedData(context));
                        } else {
                            // Each matching event switches off the calc features it already
                            // reports. isExceed is then asked again, and only a record that still
                            // reports an exceed yields an extra event.
                            for (ClientSimpleEventData event : eventsMap.get(rec.RecId)) {
                                disableMatchedCalcFeatures(rec, event);
                            }
                            if (rec.isExceed()) {
                                exceeds.put(rec.RecId, rec.createExceedData(context));
                            }
                        }
                    }
                }
            }
        }

        // When the caller passed a list, the built exceeds are appended to that same list object,
        // so the caller sees them too.
        if (events != null) {
            events.addAll(exceeds.values());
        } else {
            events = new ArrayList<>(exceeds.values());
        }

        // Sorting here gives buildTracks and the events field a chronological list; a null
        // StartTime would throw.
        Collections.sort(events, new Comparator<ClientSimpleEventData>() {
            @Override
            public int compare(ClientSimpleEventData lhs, ClientSimpleEventData rhs) {
                return lhs.StartTime.compareTo(rhs.StartTime);
            }
        });

        // Indexes shipment items by id; when two items share an id, the later one wins.
        HashMap<Integer, ShipmentItem> shipmentItemMap = new HashMap<>();
        if (shipmentItems != null) {
            for (ShipmentItem shipmentItem : shipmentItems) {
                shipmentItemMap.put(shipmentItem.ShipmentItemId, shipmentItem);
            }
        }

        // Each buildTracks call hands out events from its own copy of the list, so one event can
        // appear in both a track and a sub-track.
        this.tracks = buildTracks(traces, trackSections, events, shipmentItemMap);
        this.subTracks = buildTracks(subTraces, trackSections, events, shipmentItemMap);

        for (int i = 0;i < tracks.size();i ++) {
            ClientTrackDataExtended track = tracks.get(i);
            // Only merged traces get children.
            if (track.clientTrackData.IsMergedTrace) {
                for (int j = 0; j < subTracks.size(); j++) {
                    // A sub-track is attached when its track-id range lies inside the merged
                    // track's range and is not a single point at either end. For a track spanning
                    // 10 to 20, sub-tracks 10–10 and 20–20 are skipped, while 10–15 is kept.
                    if (subTracks.get(j).clientTrackData.StartTrackId >= track.clientTrackData.StartTrackId
                            && subTracks.get(j).clientTrackData.StopTrackId <= track.clientTrackData.StopTrackId
                            && (!(subTracks.get(j).clientTrackData.StartTrackId == track.clientTrackData.StartTrackId
                            && subTracks.get(j).clientTrackData.StopTrackId == track.clientTrackData.StartTrackId)
                            && !(subTracks.get(j).clientTrackData.StartTrackId == track.clientTrackData.StopTrackId
                            && subTracks.get(j).clientTrackData.StopTrackId == track.clientTrackData.StopTrackId))) {
                        track.subTracks.add(subTracks.get(j));
                        // If a sub-track fits inside several merged tracks, it is added to each of
                        // them and parent keeps the last one.
                        subTracks.get(j).parent = track;
                    }
                }
                // A merged track with no matching sub-track gets one child instead. The child is
                // built from a new ClientTrackData made from the track's own data, marked not
                // merged, and given the track's events and recs.
                if (track.subTracks.size() == 0) {
                    ClientTrackDataExtended t = new ClientTrackDataExtended(new ClientTrackData(track.clientTrackData), track.eventsAndExceeds,
                            track.recs, findRealizedShipmentItems(shipmentItemMap, track.clientTrackData), false, false);
                    t.clientTrackData.IsMergedTrace = false;
                    track.subTracks.add(t);
                    t.parent = track;
                }
                Collections.sort(track.subTracks, ClientTrackDataExtended.TIME_COMPARATOR);
            }
        }

        // Sorting comes after the children are linked, so the index-based look-back below sees the
        // tracks in time order.
        Collections.sort(tracks, ClientTrackDataExtended.TIME_COMPARATOR);
        Collections.sort(subTracks, ClientTrackDataExtended.TIME_COMPARATOR);

        if (shipmentItems != null) {

            HashMap<Integer, ShipmentItem> realizedItems = new HashMap<>();

            for (ShipmentItem si : shipmentItems) {
                realizedItems.put(si.ShipmentItemId, si);
            }

            for (int i = 0; i < tracks.size(); i++) {
                ClientTrackDataExtended track = tracks.get(i);
                ClientTrackDataExtended trackBefore = null;

                // trackBefore is set only when the previous track in time order is a trace;
                // otherwise the realization's route data is not attached anywhere.
                if (i > 0 && tracks.get(i - 1).clientTrackData.isTrace()) {
                    trackBefore = tracks.get(i - 1);
                }

                if (track.clientTrackData.IsShipmentItemRealization) {
                    // Only the first realized item id is consulted, and get(0) throws if that list
                    // is empty.
                    ShipmentItem si = realizedItems.get(track.clientTrackData.RealizedShipmentItemIds.get(0));
                    if (si != null && trackBefore != null) {
                        // A null OptimalRoutePoints leaves optimalRoute null, while the time and
                        // distance are still copied.
                        trackBefore.optimalRoute = si.OptimalRoutePoints != null ? parseRoute(si.OptimalRoutePoints) : null;
                        trackBefore.optimalTimeInSeconds = si.OptimalRouteTime;
                        trackBefore.optimalDistanceInMeters = si.OptimalRouteDistance;
                    }
                }
            }
        }

        this.trackSections = trackSections;
        this.events = events;
        this.areas = areas;
        this.summaryRow = summaryRow;
        this.drivingStyleData = drivingStyleData;
    }

    /**
     * Splits the points on ';', then each point on '_' into latitude and longitude, accepting a
     * decimal comma, so "52,1_21,0;52,2_21,1" gives two points. Malformed text throws
     * NumberFormatException or ArrayIndexOutOfBoundsException.
     */
    private ArrayList<LatLng> parseRoute(String points) {
        ArrayList<LatLng> parsed = new ArrayList<>();
        String[] coords = points.split(";");
        for (String c : coords) {
            String[] fc = c.split("_");
            parsed.add(new LatLng(Double.parseDouble(fc[0].replaceAll(",", ".")),
                    Double.parseDouble(fc[1].replaceAll(",", "."))));
        }
        return parsed;
    }

    /**
     * Wraps each trace in input order, flagging the first and last by index, collects its records
     * from the sections and then distributes the events among the tracks. A null traces list gives
     * an empty result.
     */
    private ArrayList<ClientTrackDataExtended> buildTracks(ArrayList<ClientTrackData> traces, ArrayList<TrackSection> trackSections,
                                                           ArrayList<ClientSimpleEventData> events, HashMap<Integer, ShipmentItem> shipmentItems) {
        ArrayList<ClientTrackDataExtended> tList = new ArrayList<>();

        if (traces != null) {
            ArrayList<ClientSimpleEventData> eventsCopy;

            if (events != null) {
                eventsCopy = new ArrayList<>(events);
            } else {
                eventsCopy = new ArrayList<>();
            }

            for (int i = 0; i < traces.size(); i++) {
                ClientTrackData trace = traces.get(i);
                ClientTrackDataExtended track = new ClientTrackDataExtended(trace, new ArrayList<ClientSimpleEventData>(),
                        new ArrayList<ClientRecData>(), findRealizedShipmentItems(shipmentItems, trace),
                        i==0, i==traces.size() -1);
                // recsSet stops a record that appears in overlapping sections from being added
                // twice to the same track.
                HashSet<Long> recsSet = new HashSet<>();

                if (trackSections != null) {
                    for (TrackSection trackSection : trackSections) {
                        if (trackSection.recs.size() != 0) {
                            ClientRecData firstRec = trackSection.recs.get(0);
                            ClientRecData lastRec = trackSection.recs.get(trackSection.recs.size() - 1);
                            // A section is scanned only when its first and last RecId overlap the
                            // trace's record range, which relies on the records in a section being
                            // ordered by RecId.
                            if (firstRec.RecId <= trace.StopRecId && lastRec.RecId >= trace.StartRecId) {
                                for (ClientRecData rec : trackSection.recs) {
                                    if (rec.RecId >= trace.StartRecId && rec.RecId <= trace.StopRecId && !recsSet.contains(rec.RecId)) {
                                        recsSet.add(rec.RecId);
                                        track.recs.add(rec);
                                    }
                                }
                            }
                        }
                    }
                }
                tList.add(track);
            }

            // Events are handed out in the time order of the tracks, while tList keeps input order
            // for the caller.
            ArrayList<ClientTrackDataExtended> sortedList = new ArrayList<>(tList);

            Collections.sort(sortedList, new Comparator<ClientTrackDataExtended>() {
                public int compare(ClientTrackDataExtended lhs, ClientTrackDataExtended rhs) {
                    int cmp = lhs.clientTrackData.StartTime.compareTo(rhs.clientTrackData.StartTime);

                    return cmp == 0 ? lhs.clientTrackData.StopTime.compareTo(rhs.clientTrackData.StopTime) : cmp;
                }
            });

            if (eventsCopy.size() > 0) {
                for (ClientTrackDataExtended track : sortedList) {
                    for (int i = 0; i < eventsCopy.size(); i++) {
                        ClientSimpleEventData event = eventsCopy.get(i);
                        // An event goes to the first track, in time order, whose range holds its
                        // StartRecId. StopRecId is exclusive except for the last track, which
                        // takes everything from its start onward. Removing the event and stepping
                        // i back keeps each event in one track: with tracks 1–10 and 10–20, an
                        // event at record 10 goes to the second track.
                        if (event.StartRecId >= track.clientTrackData.StartRecId && (event.StartRecId < track.clientTrackData.StopRecId ||
                                track == sortedList.get(sortedList.size() - 1))) {
                            track.eventsAndExceeds.add(event);
                            eventsCopy.remove(i);
                            i--;
                        }
                    }
                    Collections.sort(track.eventsAndExceeds, ClientSimpleEventData.TIME_COMPARATOR);
                }
            }
        }
        return tList;
    }

    /**
     * Returns the items for the trace's realized ids that exist in the map, in the trace's id
     * order. Unknown ids are skipped, and a null id list gives an empty result.
     */
    private ArrayList<ShipmentItem> findRealizedShipmentItems(HashMap<Integer, ShipmentItem> shipmentItemMap, ClientTrackData trace) {
        ArrayList<ShipmentItem> shipmentItems = new ArrayList<>();

        if (trace.RealizedShipmentItemIds != null) {
            for (int id : trace.RealizedShipmentItemIds) {
                if(shipmentItemMap.containsKey(id))
                    shipmentItems.add(shipmentItemMap.get(id));
            }
        }

        return shipmentItems;
    }

    /**
     * Loops over a copy, so disabling features does not change the collection being iterated. Each
     * calc feature is disabled only when the event is of the matching kind, and all other features
     * stay as they were.
     */
    private void disableMatchedCalcFeatures(ClientRecData rec, ClientSimpleEventData event) {
        for (CalcRecStateFeatures feature : new ArrayList<>(rec.getCalcRecStateFeatures())) {
            switch (feature) {
                case CalcAccelaration:
                    if (event.isAccelerationEvent()) {
                        rec.disableCalcRecStateFeature(CalcRecStateFeatures.CalcAccelaration);
                    }
                    break;
                case CalcBraking:
                    if (event.isBrakingEvent()) {
                        rec.disableCalcRecStateFeature(CalcRecStateFeatures.CalcBraking);
                    }
                    break;
                case CalcBumps:
                    if (event.isBumpsEvent()) {
                        rec.disableCalcRecStateFeature(CalcRecStateFeatures.CalcBumps);
                    }
                    break;
                case CalcSideForce:
                    if (event.isSideEvent()) {
                        rec.disableCalcRecStateFeature(CalcRecStateFeatures.CalcSideForce);
                    }
                    break;
                case CalcRota:
                    if (event.isRotaEvent()) {
                        rec.disableCalcRecStateFeature(CalcRecStateFeatures.CalcRota);
                    }
                    break;
                case CalcSpeeding:
                    if (event.isSpeedingEvent()) {
                        rec.disableCalcRecStateFeature(CalcRecStateFeatures.CalcSpeeding);
                    }
                    break;
            }
        }
    }

    public ArrayList<AreaRuleData> getAreas() {
        return areas;
    }

    public DrivingStyleData getDrivingStyleData() {
        return drivingStyleData;
    }

    public ArrayList<ClientSimpleEventData> getEvents() {
        return events;
    }

    public ClientObjDataExtended getObj() {
        return obj;
    }

    /**
     * Flattens the records of all sections in section order, keeping the first occurrence of each
     * RecId. It returns null rather than an empty list when there are no sections.
     */
    public ArrayList<ClientRecData> getRecs() {
        if (trackSections == null) {
            return null;
        }
        HashSet<Long> recsSet = new HashSet<>();
        ArrayList<ClientRecData> recs = new ArrayList<>();
        for (TrackSection trackSection : trackSections) {
            for (ClientRecData rec : trackSection.recs) {
                if (!recsSet.contains(rec.RecId)) {
                    recsSet.add(rec.RecId);
                    recs.add(rec);
                }
            }
        }

        return recs;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getStopTime() {
        return stopTime;
    }

    public ArrayList<ClientTrackDataExtended> getSubTracks() {
        return subTracks;
    }

    public SummaryRow getSummaryRow() {
        return summaryRow;
    }

    public ArrayList<TrackSection> getTrackSections() {
        return trackSections;
    }

    public ArrayList<ClientTrackDataExtended> getTracks() {
        return tracks;
    }
}
