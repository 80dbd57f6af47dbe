/*
 * Shows one period of vehicle history on a map, using the Google Maps SDK or osmdroid depending on
 * a stored setting, and keeps the map in step with a HistoryFragmentMediator host. The host
 * supplies the history data, the current view mode and the selected track, record and event, and
 * it calls back through the listener methods registered in onAttach. Trace paths, stop and fuel
 * markers, event markers and GPS record markers are kept in four id-keyed maps, which
 * clearOverlays empties together with the controller's items. Any work that needs the map goes
 * through runWhenReady, which queues it until isMapReady is true and drains the queue by polling.
 * Each view-mode apply clears and rebuilds the overlays, while the selection-update methods change
 * only the items involved and then move the camera.
 */
package pl.cysavo.pda.android.shared.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.osmdroid.views.MapView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.data.AreaRuleData;
import pl.cysavo.pda.android.shared.data.ClientTrackDataExtended;
import pl.cysavo.pda.android.shared.data.HistoryExtendedData;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.helpers.BottomMarginHelper;
import pl.cysavo.pda.android.shared.helpers.DelayedActions;
import pl.cysavo.pda.android.shared.interfaces.EventPairListener;
import pl.cysavo.pda.android.shared.interfaces.HistoryFragmentMediator;
import pl.cysavo.pda.android.shared.interfaces.HistoryRangeListener;
import pl.cysavo.pda.android.shared.interfaces.RecPairListener;
import pl.cysavo.pda.android.shared.interfaces.TrackPairListener;
import pl.cysavo.pda.android.shared.interfaces.ViewModeListener;
import pl.cysavo.pda.android.shared.images.BaseMapController;
import pl.cysavo.pda.android.shared.map.google.MapController;
import pl.cysavo.pda.android.shared.map.osm.OsmMapHelper;
import pl.cysavo.pda.android.shared.map.overlay.FuelTrackMapItem;
import pl.cysavo.pda.android.shared.map.overlay.GpsPositionMapItem;
import pl.cysavo.pda.android.shared.map.overlay.MapItem;
import pl.cysavo.pda.android.shared.map.overlay.PathOverlay;
import pl.cysavo.pda.android.shared.map.overlay.PolygonOverlay;
import pl.cysavo.pda.android.shared.map.overlay.ShapeOverlay;
import pl.cysavo.pda.android.shared.map.overlay.SimpleEventMapItem;
import pl.cysavo.pda.android.shared.map.overlay.TrackMapItem;
import pl.cysavo.pda.android.shared.settings.ConfirmationDialogBuilder;
import pl.garbevio.m.comboclientmobile.model.ClientRecData;
import pl.garbevio.m.comboclientmobile.model.ClientSimpleEventData;
import pl.garbevio.m.comboclientmobile.model.HistoryDayData;
import pl.garbevio.m.comboclientmobile.model.Pair;

/**
 * The listener interfaces connect the fragment to both sides: map callbacks arrive from the
 * BaseMapController, and view-mode, range and selection changes arrive from the mediator that
 * onAttach registers with.
 */
public class ScreenshotProvider extends ProgressFragment
        implements BaseMapController.MapEventListener, HistoryRangeListener,
        EventPairListener, RecPairListener,
        TrackPairListener, ViewModeListener {
    /**
     * The host context cast in onAttach, and null again after onDetach; most methods call it
     * without a check, so they may only run while the fragment is attached.
     */
    private HistoryFragmentMediator mediator;
    /**
     * Stays null when there is no mediator or when the host hands over no data; the Day and Trace
     * apply methods test for null before building any overlays.
     */
    private HistoryExtendedData historyData;
    /**
     * Together with endDate, passed to mediator.loadHistory on every reload and reported back
     * through the HistoryRangeListener getters.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Null until onActivityCreated; with Google Maps it is assigned only after the map becomes
     * ready, so isMapReady checks it for null before any use.
     */
    private BaseMapController mapController;
    /**
     * The map_layout frame from onCreateView: the osmdroid view is added to it, the Google map
     * fragment is placed in it, and it also serves as the progress container.
     */
    private FrameLayout mapContainer;
    /**
     * Trace paths keyed by track id; used for selection, for camera fitting and for the reverse
     * lookup in onPolygonClick.
     */
    private HashMap<Long, ShapeOverlay> trackOverlays = new HashMap<>();
    /**
     * Holds both stop markers and fuel-filling markers, keyed by TrackId, because FuelTrackMapItem
     * must be a TrackMapItem to fit in this map.
     */
    private HashMap<Long, TrackMapItem> stopOverlays = new HashMap<>();
    /**
     * GPS record markers keyed by RecId; filled only for the selected trace track and emptied on
     * every track selection change.
     */
    private HashMap<Long, GpsPositionMapItem> recOverlays = new HashMap<>();
    /**
     * Event markers keyed by NewEventRecId, the key that updateEventSelection uses to look them up
     * again.
     */
    private HashMap<Long, SimpleEventMapItem> eventOverlays = new HashMap<>();
    /**
     * The padding fields keep the last values given to setPaddingAndFit; paddingBottom is read
     * again when the map is not loaded and a bottom margin is applied instead.
     */
    protected int paddingLeft = 0;
    protected int paddingTop = 0;
    protected int paddingRight = 0;
    protected int paddingBottom = 0;
    /**
     * Tasks run in insertion order once the map is ready; a non-empty list means a polling loop
     * from runPendingTasks is already running.
     */
    private ArrayList<BaseMapController.DoneListener> pendingTasks = new ArrayList<>();

    /**
     * Skips tracks that are not traces, since stop and fuel tracks get markers from
     * addStopAndFuelOverlays; each drawn path is recorded in trackOverlays by addTrackOverlay.
     */
    private ArrayList<PathOverlay> addTracks(ArrayList<ClientTrackDataExtended> tracks, boolean refresh) {
        ArrayList<PathOverlay> newItems = new ArrayList<>();
        for (ClientTrackDataExtended track : tracks) {
            if (track.clientTrackData.isTrace()) {
                // A track with sub-tracks or with a parent takes the shipment trace colours, any
                // other trace takes the plain ones; each gets a normal and a selected colour.
                addTrackOverlay(track, (track.hasSubTracks() || track.parent != null)
                                ?
                                ResourceCache.getColor(getContext(), AppResources.Color2.shipment_trace_color)
                                : ResourceCache.getColor(getContext(), AppResources.Color2.trace_color),
                        (track.hasSubTracks() || track.parent != null)
                                ?
                                ResourceCache.getColor(getContext(), AppResources.Color2.selected_shipment_trace_color)
                                : ResourceCache.getColor(getContext(), AppResources.Color2.selected_trace_color));
            }
        }
        // Callers pass false when they add several kinds of overlay and redraw once at the end.
        if (refresh) {
            mapController.redraw();
        }
        return newItems;
    }

    /**
     * Linear scan of the history's areas; returns the first area with a matching id, or null when
     * the area list is null or nothing matches.
     */
    private AreaRuleData findAreaById(int ruleId) {
        if (historyData.getAreas() != null) {
            for (AreaRuleData area : historyData.getAreas()) {
                if (area.getId() == ruleId) {
                    return area;
                }
            }
        }
        return null;
    }

    /**
     * A null polyline returns null and adds nothing; the overlay is not stored in any of the id
     * maps, so only mapController.clearItems removes it again.
     */
    private PathOverlay addPolylineOverlay(ArrayList<LatLng> polyline, int color) {
        PathOverlay overlay = null;
        if (polyline != null) {
            overlay = new PathOverlay(polyline, false, -1, color);
            overlay.setThick(true);
            // Added with false like every other item here; the redraw comes later from the
            // caller's refresh step.
            mapController.setItemVisible(overlay, false);
        }
        return overlay;
    }

    /**
     * A null or empty route yields null and no trackOverlays entry, so such a track cannot be
     * selected or fitted as a path later.
     */
    private PathOverlay addTrackOverlay(ClientTrackDataExtended trackData, int routeColor, int selectedRouteColor) {
        PathOverlay overlay = null;
        ArrayList<LatLng> polyline = trackData.getRoute();
        if (polyline != null && polyline.size() > 0) {
            overlay = new PathOverlay(polyline, true, selectedRouteColor, routeColor);
            // Reference comparison: the path starts selected only when this exact object is the
            // track the mediator reports, not merely one with the same id.
            if (mediator.onListCollapsed() != null && mediator.onListCollapsed() == trackData) {
                overlay.setSelected(true);
            }
            mapController.setItemVisible(overlay, false);
            trackOverlays.put(trackData.getId(), overlay);
        }
        return overlay;
    }

    /**
     * Event markers are added for any track; records and an optimal route are added only for trace
     * tracks. Both add calls pass false, so the caller redraws.
     */
    private void showTrackDetails(ClientTrackDataExtended trackData) {
        if (trackData != null) {
            addEventOverlays(trackData.eventsAndExceeds, false);
        }
        if (trackData != null && trackData.clientTrackData.isTrace()) {
            addRecOverlays(trackData.recs, false);
            // A sub-track without its own optimal route falls back to its parent's; if neither has
            // one, no route line is drawn.
            ArrayList<LatLng> optimalRoute = (trackData.optimalRoute != null)
                    ? trackData.optimalRoute
                    : (trackData.parent != null && trackData.parent.optimalRoute != null)
                    ? trackData.parent.optimalRoute
                    : null;
            if (optimalRoute != null) {
                addPolylineOverlay(optimalRoute, getResources().getColor(AppResources.Color2.optimal_route_color));
            }
        }
    }

    /**
     * Dispatches on the new mode only; the old mode is handed to the chosen method unchanged.
     */
    private void applyViewMode(HistoryFragmentMediator.ViewMode oldViewMode,
                               HistoryFragmentMediator.ViewMode newViewMode, boolean refreshCamera) {
        switch (newViewMode) {
            case Day:
                applyDayMode(oldViewMode, refreshCamera);
                break;
            case Event:
                applyEventMode(oldViewMode, refreshCamera);
                break;
            case Rec:
                applyRecMode(oldViewMode, refreshCamera);
                break;
            case Trace:
                applyTraceMode(oldViewMode, refreshCamera);
                break;
        }
    }

    /**
     * Rebuilds everything from scratch, then adds the detail overlays of the currently selected
     * track, redraws and, if asked, fits the camera.
     */
    private void applyTraceMode(HistoryFragmentMediator.ViewMode oldViewMode, boolean refreshCamera) {
        clearOverlays();
        if (historyData != null) {
            // collectTracks is called twice, once for paths and once for markers, so both use the
            // expansion state as it is at this moment.
            addTracks(collectTracks(historyData), false);
            addStopAndFuelOverlays(collectTracks(historyData), false);
            showTrackDetails(mediator.onListCollapsed());
            refreshMap();
            if (refreshCamera) {
                fitCameraToSelection();
            }
        }
    }

    // Expanded tracks are replaced by their sub-tracks.
    private ArrayList<ClientTrackDataExtended> collectTracks(HistoryExtendedData historyData) {
        ArrayList<ClientTrackDataExtended> collected = new ArrayList<>();
        for (ClientTrackDataExtended track : historyData.getTracks()) {
            // Example: top-level tracks A (expanded, sub-tracks A1 and A2) and B (collapsed) give
            // [A1, A2, B]; an expanded track without sub-tracks stays in the list as itself.
            if (track.isExpanded && track.hasSubTracks()) {
                collected.addAll(track.subTracks);
            } else {
                collected.add(track);
            }
        }
        return collected;
    }

    /**
     * Records without valid GPS and records whose RecId is already present are skipped, so calling
     * this again for the same track adds no duplicates.
     */
    private void addRecOverlays(ArrayList<ClientRecData> recs, boolean refresh) {
        for (ClientRecData rec : recs) {
            if (rec.isGpsValid() && !recOverlays.containsKey(rec.RecId)) {
                GpsPositionMapItem item = new GpsPositionMapItem(getActivity(), rec);
                // A record starts selected when its id equals that of the record returned by
                // mediator.onListExpanded().
                if (mediator.onListExpanded() != null &&
                        mediator.onListExpanded().getId() == rec.getId()) {
                    item.setSelected(true);
                }
                mapController.setItemVisible(item, false);
                recOverlays.put(rec.RecId, item);
            }
        }
        if (refresh) {
            mapController.redraw();
        }
    }

    /**
     * Runs as a queued task. Event and record markers belong to the previously selected track, so
     * all of them are removed first and the new track's details are added afresh.
     */
    private void updateTrackSelection(final ClientTrackDataExtended oldTrack,
                                      final ClientTrackDataExtended newTrack) {
        runWhenReady(new BaseMapController.DoneListener() {
            @Override
            public void onDone() {
                boolean needsRefresh = false;
                for (SimpleEventMapItem eventItem : eventOverlays.values()) {
                    mapController.removeItem(eventItem, false);
                }
                for (GpsPositionMapItem recItem : recOverlays.values()) {
                    mapController.removeItem(recItem, false);
                }
                eventOverlays.clear();
                recOverlays.clear();
                // The old track is deselected only when it differs from the new one; choosing the
                // same track again keeps it selected and only moves the camera.
                if (oldTrack != null && oldTrack != newTrack) {
                    if (trackOverlays.containsKey(oldTrack.clientTrackData.TrackId)) {
                        ShapeOverlay savedOverlay = trackOverlays.get(oldTrack.clientTrackData.TrackId);
                        savedOverlay.setSelected(false);
                        mapController.placeItem(savedOverlay, false);
                        needsRefresh = true;
                    } else if (stopOverlays.containsKey(oldTrack.clientTrackData.TrackId)) {
                        stopOverlays.get(oldTrack.clientTrackData.TrackId).setSelected(false);
                        mapController.placeItem(
                                stopOverlays.get(oldTrack.clientTrackData.TrackId), false);
                        needsRefresh = true;
                    }
                }
                if (newTrack != null) {
                    showTrackDetails(newTrack);
                    if (trackOverlays.containsKey(newTrack.clientTrackData.TrackId)) {
                        ShapeOverlay savedOverlay = trackOverlays.get(newTrack.clientTrackData.TrackId);
                        savedOverlay.setSelected(true);
                        mapController.placeItem(savedOverlay, false);
                        // The flag is set from readiness alone here, replacing a true set while
                        // deselecting the old track, so a ready map gets no explicit redraw on
                        // this path.
                        needsRefresh = !mapController.isReady();
                        // Choosing the same path again fits it among all paths; choosing a
                        // different one zooms to it over half the animation duration.
                        if (oldTrack == newTrack) {
                            mapController.fitPolygonWithin(savedOverlay, trackOverlays.values());
                        } else {
                            mapController.zoomToPolygon(savedOverlay,
                                    mapController.getAnimationDuration() / 2, null);
                        }
                    } else {
                        if (stopOverlays.containsKey(newTrack.clientTrackData.TrackId)) {
                            TrackMapItem savedOverlay = stopOverlays.get(newTrack.clientTrackData.TrackId);
                            savedOverlay.setSelected(true);
                            mapController.placeItem(savedOverlay, false);
                            // A stop at exactly 0,0 counts as having no position: it is redrawn
                            // but the camera stays where it is.
                            if (savedOverlay.getPosition().latitude == 0D &&
                                    savedOverlay.getPosition().longitude == 0D) {
                                needsRefresh = true;
                            } else {
                                needsRefresh = !mapController.isReady();
                                // Keeps the current zoom when the marker is already visible at it,
                                // otherwise zooms to the level from which the marker shows; for
                                // example a StartPosLat of 52230000 becomes 52.23 degrees.
                                if (newTrack == oldTrack) {
                                    mapController.zoomToPoint(savedOverlay.getPosition());
                                } else {
                                    // Start positions are stored in millionths of a degree.
                                    mapController.animateCameraWithCallback(new LatLng(newTrack.clientTrackData.StartPosLat / 1000000D, newTrack.clientTrackData.StartPosLon / 1000000D),
                                            (savedOverlay != null && savedOverlay.isVisible(mapController.isTabletLayout(), mapController.getZoom()))
                                                    ? (float) (mapController.getZoom()) : savedOverlay.visibleFromZoom(mapController.isTabletLayout()), mapController.getAnimationDuration() / 3, null);
                                }
                            }
                        }
                    }
                } else {
                    // With nothing selected, all paths are fitted, but only if no event and no
                    // record is selected either.
                    if (trackOverlays.size() > 0 &&
                            mediator.getCurrentEvent() == null && mediator.onListExpanded() == null) {
                        if (mapController.isReady()) {
                            needsRefresh = false;
                        }
                        mapController.zoomToMarkers(trackOverlays.values(),
                                mapController.getAnimationDuration() / 2, null);
                    }
                }
                if (needsRefresh) {
                    mapController.redraw();
                }
            }
        });
    }

    /**
     * Rebuilds paths and stop markers without any per-track details, and redraws here only while
     * the controller reports that it is not ready.
     */
    private void applyDayMode(HistoryFragmentMediator.ViewMode oldViewMode, boolean refreshCamera) {
        clearOverlays();
        if (historyData != null) {
            addTracks(collectTracks(historyData), false);
            addStopAndFuelOverlays(collectTracks(historyData), false);
            if (!mapController.isReady()) {
                refreshMap();
            }
            if (refreshCamera) {
                fitCameraToSelection();
            }
        }
    }

    /**
     * Runs as a queued task: deselects the old record marker, selects the new one and moves the
     * camera to the new record when its GPS fix is valid.
     */
    private void updateRecSelection(final ClientRecData oldRec, final ClientRecData newRec) {
        runWhenReady(new BaseMapController.DoneListener() {
            @Override
            public void onDone() {
                boolean needsRefresh = false;
                GpsPositionMapItem recOverlay;
                if (oldRec != null) {
                    if ((recOverlay = recOverlays.get(oldRec.RecId)) != null) {
                        recOverlay.setSelected(false);
                        mapController.placeItem(recOverlay, false);
                        needsRefresh = true;
                    }
                }
                if (newRec != null) {
                    recOverlay = recOverlays.get(newRec.RecId);
                    if (recOverlay != null) {
                        recOverlay.setSelected(true);
                        mapController.placeItem(recOverlay, false);
                        needsRefresh = true;
                    }
                    // A new record without a valid fix gets no camera move; if its marker was
                    // found, it still gets a redraw.
                    if (newRec.isGpsValid()) {
                        if (mapController.isReady()) {
                            needsRefresh = false;
                        }
                        // Reselecting the same record zooms to it; a different record animates
                        // over a third of the animation duration. A missing marker keeps the
                        // current zoom.
                        if (newRec == oldRec) {
                            mapController.zoomToPoint(new LatLng(newRec.Lat / 1000000D, newRec.Lon / 1000000D));
                        } else {
                            mapController.animateCameraWithCallback(new LatLng(newRec.Lat / 1000000D, newRec.Lon / 1000000D),
                                    (recOverlay == null || recOverlay.isVisible(mapController.isTabletLayout(), mapController.getZoom()))
                                            ? (float) (mapController.getZoom()) : recOverlay.visibleFromZoom(mapController.isTabletLayout()), mapController.getAnimationDuration() / 3, null);
                        }
                    }
                }
                if (needsRefresh) {
                    mapController.redraw();
                }
            }
        });
    }

    /**
     * Relies on both events already having markers in eventOverlays, which showTrackDetails adds
     * for the selected track.
     */
    private void updateEventSelection(final ClientSimpleEventData oldEvent,
                                      final ClientSimpleEventData newEvent) {
        runWhenReady(new BaseMapController.DoneListener() {
            @Override
            public void onDone() {
                boolean needsRefresh = false;
                if (oldEvent != null) {
                    // The old event's rule area is removed so that only the newly selected event's
                    // area stays outlined.
                    AreaRuleData area = findAreaById(oldEvent.RuleId);
                    if (area != null) {
                        mapController.removeItem(area, false);
                    }
                    SimpleEventMapItem trackOverlay = eventOverlays.get(oldEvent.NewEventRecId);
                    trackOverlay.setSelected(false);
                    mapController.placeItem(trackOverlay, false);
                    needsRefresh = true;
                }
                if (newEvent != null) {
                    SimpleEventMapItem trackOverlay = eventOverlays.get(newEvent.NewEventRecId);
                    trackOverlay.setSelected(true);
                    mapController.placeItem(trackOverlay, false);
                    AreaRuleData area = findAreaById(newEvent.RuleId);
                    // Events without coordinates still get their area drawn, but the camera does
                    // not move and a redraw is forced.
                    if (newEvent.hasCoordinates()) {
                        if (area != null) {
                            area.setUseStroke(true);
                            mapController.placeItem(area, false);
                        }
                        needsRefresh = !mapController.isReady();
                        // Same event again: zoom to its point; otherwise animate there, keeping
                        // the zoom if the marker is already visible at it.
                        if (newEvent == oldEvent) {
                            mapController.zoomToPoint(new LatLng(newEvent.Lat / 1000000D, newEvent.Lon / 1000000D));
                        } else {
                            mapController.animateCameraWithCallback(new LatLng(newEvent.Lat / 1000000D, newEvent.Lon / 1000000D),
                                    (trackOverlay != null && trackOverlay.isVisible(mapController.isTabletLayout(), mapController.getZoom()))
                                            ? (float) (mapController.getZoom()) : trackOverlay.visibleFromZoom(mapController.isTabletLayout()), mapController.getAnimationDuration() / 3, null);
                        }
                    } else {
                        needsRefresh = true;
                        if (area != null) {
                            area.setUseStroke(true);
                            mapController.placeItem(area, false);
                        }
                    }
                }
                if (needsRefresh) {
                    mapController.redraw();
                }
            }
        });
    }

    private void setDayData(HistoryDayData dayData) {
    }

    /**
     * Stops are tested before fuel fillings, so a track flagged as both gets a stop marker; tracks
     * that are neither are ignored, and existing TrackIds are skipped.
     */
    private void addStopAndFuelOverlays(ArrayList<ClientTrackDataExtended> tracks, boolean refresh) {
        for (ClientTrackDataExtended track : tracks) {
            if (track.clientTrackData.IsStop) {
                if (!stopOverlays.containsKey(track.clientTrackData.TrackId)) {
                    TrackMapItem item = new TrackMapItem(track);
                    // Selection here is matched by id against the mediator's track, unlike the
                    // reference test used for paths.
                    if (mediator.onListCollapsed() != null && mediator.onListCollapsed().getId() == track.clientTrackData.getId()) {
                        item.setSelected(true);
                    }
                    mapController.setItemVisible(item, false);
                    stopOverlays.put(track.clientTrackData.TrackId, item);
                }
            } else if (track.clientTrackData.IsFuelFilling) {
                if (!stopOverlays.containsKey(track.clientTrackData.TrackId)) {
                    FuelTrackMapItem fuelItem = new FuelTrackMapItem(track);
                    if (mediator.onListCollapsed() != null && mediator.onListCollapsed().getId() == track.clientTrackData.getId()) {
                        fuelItem.setSelected(true);
                    }
                    mapController.setItemVisible(fuelItem, false);
                    stopOverlays.put(track.clientTrackData.TrackId, fuelItem);
                }
            }
        }
        if (refresh) {
            mapController.redraw();
        }
    }

    /**
     * Non-null data waits for the map through runWhenReady. Null data is applied at once, and only
     * when the map is ready, so the Day and Trace branches clear the overlays and stop there.
     */
    private void setHistoryData(HistoryExtendedData historyExtendedData) {
        historyData = historyExtendedData;
        if (historyData != null) {
            runWhenReady(new BaseMapController.DoneListener() {
                @Override
                public void onDone() {
                    // Old and new mode are the same current mode, with a camera refit requested.
                    applyViewMode(mediator.getViewMode(), mediator.getViewMode(), true);
                }
            });
        } else if (isMapReady()) {
            applyViewMode(mediator.getViewMode(), mediator.getViewMode(), true);
        }
    }

    private void applyEventMode(HistoryFragmentMediator.ViewMode oldViewMode, boolean refreshCamera) {
    }

    /**
     * Events whose NewEventRecId is already present are skipped; an event starts selected when its
     * id equals that of mediator.getCurrentEvent().
     */
    private void addEventOverlays(ArrayList<ClientSimpleEventData> events, boolean refresh) {
        for (ClientSimpleEventData event : events) {
            if (!eventOverlays.containsKey(event.NewEventRecId)) {
                SimpleEventMapItem item = new SimpleEventMapItem(event);
                if (mediator.getCurrentEvent() != null && mediator.getCurrentEvent().getId() == event.getId()) {
                    item.setSelected(true);
                }
                mapController.setItemVisible(item, false);
                eventOverlays.put(event.NewEventRecId, item);
            }
        }
        if (refresh) {
            mapController.redraw();
        }
    }

    private void applyRecMode(HistoryFragmentMediator.ViewMode oldViewMode, boolean refreshCamera) {
    }

    /**
     * The id maps are emptied even without a controller; map items are removed only when a
     * controller exists.
     */
    private void clearOverlays() {
        trackOverlays.clear();
        stopOverlays.clear();
        recOverlays.clear();
        eventOverlays.clear();
        if (mapController != null) {
            mapController.clearItems();
        }
    }

    /**
     * With a mediator, the range is loaded and split into day data (left) and extended data
     * (right); without one, both are reset to null.
     */
    private void reloadData() {
        if (mediator != null) {
            Pair<HistoryDayData, HistoryExtendedData> data = mediator.loadHistory(startDate, endDate);
            setDayData(data.getL());
            setHistoryData(data.getR());
        } else {
            setDayData((HistoryDayData) null);
            setHistoryData((HistoryExtendedData) null);
        }
    }

    // Polls until the map is ready, then runs the queued actions.
    private void runPendingTasks() {
        // Reschedules itself with a delay of 200 until isMapReady is true, so exactly one loop is
        // active while tasks wait.
        if (!isMapReady()) {
            DelayedActions.runDelayed(new DelayedActions.VoidCallback() {
                @Override
                public void call() {
                    runPendingTasks();
                }
            }, 200L);
        } else {
            for (BaseMapController.DoneListener task : pendingTasks) {
                task.onDone();
            }
            // The list is emptied only after every task has run, so a task that calls runWhenReady
            // during the loop runs at once rather than being queued, because the map is ready by
            // then.
            pendingTasks.clear();
        }
    }

    /**
     * Readiness here is taken from hasVisibleArea(), not isReady() or isLoaded(); every queued task and
     * setDateRange depend on this exact check.
     */
    private boolean isMapReady() {
        return mapController != null && mapController.hasVisibleArea();
    }

    /**
     * Chooses the camera target from the current mode and selection; does nothing when detached.
     */
    private void fitCameraToSelection() {
        if (mediator != null) {
            switch (mediator.getViewMode()) {
                case Trace:
                    if (mediator.onListCollapsed() != null) {
                        // For a trace track with a stored path, zooms to the path; a stop track or
                        // a trace without a route zooms to its start point instead.
                        if (mediator.onListCollapsed().clientTrackData.isTrace() && trackOverlays.containsKey(mediator.onListCollapsed().getId())) {
                            mapController.zoomToPolygon(trackOverlays.get(Long.valueOf(mediator.onListCollapsed().getId())), mapController.getAnimationDuration() / 2, null);
                        } else {
                            mapController.zoomToPoint(new LatLng(mediator.onListCollapsed().clientTrackData.StartPosLat / 1000000D, mediator.onListCollapsed().clientTrackData.StartPosLon / 1000000D));
                        }
                    } else if (trackOverlays.size() > 0) {
                        mapController.zoomToMarkers(trackOverlays.values(), mapController.getAnimationDuration() / 2, null);
                    }
                    break;
                case Day:
                    // Day mode prefers paths, then stop markers, then event markers, using the
                    // first group that is not empty.
                    if (trackOverlays.size() > 0) {
                        mapController.zoomToMarkers(trackOverlays.values(), mapController.getAnimationDuration() / 2, null);
                    } else if (stopOverlays.size() > 0) {
                        // Java generics are invariant, so the values are cast through a raw
                        // Collection to be passed as MapItem items.
                        mapController.fitItems((Collection<MapItem>) (Collection) stopOverlays.values(), null);
                    } else if (eventOverlays.size() > 0) {
                        mapController.fitItems((Collection<MapItem>) (Collection) eventOverlays.values(), null);
                    }
                    break;
                case Event:
                    if (mediator.getCurrentEvent() != null) {
                        mapController.zoomToPoint(new LatLng(mediator.getCurrentEvent().Lat / 1000000D, mediator.getCurrentEvent().Lon / 1000000D));
                    } else if (eventOverlays.size() > 0) {
                        // Without a current event, the camera fits the positions of all event
                        // markers.
                        ArrayList<LatLng> points = new ArrayList<>();
                        for (SimpleEventMapItem item : eventOverlays.values()) {
                            points.add(item.getPosition());
                        }
                        mapController.fitPoints(points, null);
                    }
                    break;
                case Rec:
                    // The record from mediator.onListExpanded() is zoomed to directly; otherwise
                    // all record markers are fitted.
                    if (mediator.onListExpanded() != null) {
                        mapController.zoomToPoint(new LatLng(mediator.onListExpanded().Lat / 1000000D, mediator.onListExpanded().Lon / 1000000D));
                    } else if (recOverlays.size() > 0) {
                        ArrayList<LatLng> points = new ArrayList<>();
                        for (GpsPositionMapItem item : recOverlays.values()) {
                            points.add(item.getPosition());
                        }
                        mapController.fitPoints(points, null);
                    }
                    break;
            }
        }
    }

    private void refreshMap() {
        mapController.redraw();
    }

    /**
     * Stores the padding at once but applies it only once the map is ready. A loaded map receives
     * the padding itself; otherwise only the bottom value is applied as a margin on the container,
     * and the camera is fitted after layout.
     */
    public void setPaddingAndFit(final int left, final int top, final int right, final int bottom, final boolean refreshCamera) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        runWhenReady(new BaseMapController.DoneListener() {
            @Override
            public void onDone() {
                if (mapController.isLoaded()) {
                    mapController.setPadding(left, top, right, bottom);
                    if (refreshCamera) {
                        fitCameraToSelection();
                    }
                } else {
                    // Skipped entirely while the root view has no height, for example before the
                    // first layout pass; the stored padding fields remain set.
                    if (getView().getHeight() > 0) {
                        BottomMarginHelper.applyBottomMargin(getActivity(),
                                mapContainer, paddingBottom, new BottomMarginHelper.LayoutCallback() {
                                    @Override
                                    public void onLaidOut() {
                                        fitCameraToSelection();
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Searches top-level tracks first, then sub-tracks, and binds the first match through the
     * mediator; an unknown id does nothing. Needs historyData to be set.
     */
    public void selectTrackById(long id) {
        boolean success = false;
        for (ClientTrackDataExtended trackRef : historyData.getTracks()) {
            if (trackRef.clientTrackData.TrackId == id) {
                mediator.bindTrackItem(trackRef, null);
                success = true;
                break;
            }
        }
        if (!success) {
            for (ClientTrackDataExtended trackRef : historyData.getSubTracks()) {
                if (trackRef.clientTrackData.TrackId == id) {
                    mediator.bindTrackItem(trackRef, null);
                    break;
                }
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    /**
     * The map is cleared directly only when it is ready; reloadData then queues the rebuild, or
     * applies the null case at once.
     */
    public void setDateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        if (isMapReady()) {
            mapController.clearItems();
        }
        reloadData();
    }

    @Override
    public void onTrackPairChanged(ClientTrackDataExtended oldTrack, ClientTrackDataExtended track) {
        // Forwards the mediator's track pair to the queued selection update.
        updateTrackSelection(oldTrack, track);
    }

    @Override
    public void showHistoryExtended(HistoryExtendedData historyData) {
        setHistoryData(historyData);
    }

    /**
     * Example: three calls before the map is ready add three tasks, but only the first starts the
     * polling loop, and all three later run in call order.
     */
    public void runWhenReady(BaseMapController.DoneListener listener) {
        if (!isMapReady()) {
            pendingTasks.add(listener);
            if (pendingTasks.size() == 1) {
                runPendingTasks();
            }
        } else {
            listener.onDone();
        }
    }

    /**
     * Delegates to the controller's snapshot, so it needs onActivityCreated to have created a
     * controller first.
     */
    public void addMapListener(BaseMapController.SnapshotCallback cb) {
        mapController.takeSnapshot(cb);
    }

    @Override
    public void onMarkerClick(MapItem item) {
        // A FuelTrackMapItem is matched by the TrackMapItem branch as well; each branch hands the
        // item's data to the mediator's matching bind method.
        if (item instanceof TrackMapItem) {
            mediator.bindTrackItem(((TrackMapItem) item).getTrackData(), null);
        } else if (item instanceof SimpleEventMapItem) {
            mediator.bindEventItem(((SimpleEventMapItem) item).getEvent(), null);
        } else if (item instanceof GpsPositionMapItem) {
            mediator.bindRecItem(((GpsPositionMapItem) item).getRecData(), null);
        }
    }

    @Override
    public void onPathClick(PolygonOverlay polygonOverlay) {

    }

    @Override
    public void onMapLongClick(LatLng latLng) {

    }

    @Override
    public void onPolygonClick(ShapeOverlay polygonOverlay) {
        // Finds the clicked path by identity among the stored paths and selects its track id; a
        // shape not in trackOverlays is ignored.
        for (Map.Entry<Long, ShapeOverlay> entry : trackOverlays.entrySet()) {
            if (polygonOverlay == entry.getValue()) {
                selectTrackById(entry.getKey());
                break;
            }
        }
    }

    @Override
    public void onViewModeChanged(final HistoryFragmentMediator.ViewMode oldViewMode, final HistoryFragmentMediator.ViewMode newViewMode) {
        // Queued until the map is ready. The camera is refitted only when entering Day, or when
        // entering Trace from Rec or Event; any other change keeps the camera where it is.
        runWhenReady(new BaseMapController.DoneListener() {
            @Override
            public void onDone() {
                boolean refreshCamera = false;
                switch (newViewMode) {
                    case Trace:
                        if (oldViewMode == HistoryFragmentMediator.ViewMode.Rec ||
                                oldViewMode == HistoryFragmentMediator.ViewMode.Event) {
                            refreshCamera = true;
                        }
                        break;
                    case Day:
                        refreshCamera = true;
                        break;
                }
                applyViewMode(oldViewMode, newViewMode, refreshCamera);
            }
        });
    }

    @Override
    public void onRecPairChanged(ClientRecData old, ClientRecData selected) {
        updateRecSelection(old, selected);
    }

    @Override
    public void onEventPairChanged(ClientSimpleEventData old, ClientSimpleEventData selected) {
        updateEventSelection(old, selected);
    }

    @Override
    public void showHistoryDay(HistoryDayData dayData) {
        setDayData(dayData);
    }

    /**
     * Whether the map controller already has padding applied.
     */
    public boolean isPaddingApplied() {
        return mapController != null &&
                mapController.hasPadding();
    }

    @Override
    protected FrameLayout getProgressContainer() {
        return mapContainer;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Map type 1 selects Google Maps, anything else OpenStreetMap.
        if (ConfirmationDialogBuilder.getInstance(getActivity()).getMapType() == 1) {
            GoogleMapFragment mapFragment = (GoogleMapFragment) getChildFragmentManager().findFragmentById(AppResources.IdRes.map_layout);
            mapFragment.runWhenMapReady(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mapController = new MapController(getActivity(),
                            mapFragment, googleMap, ScreenshotProvider.this, null, false, false);
                }
            });
        } else {
            // The osmdroid controller is created synchronously and its view is added straight into
            // the container.
            mapController = new OsmMapHelper(getActivity(), this, null, false);
            mapContainer.addView((MapView) mapController.getMapView());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement HistoryFragmentMediator, or the cast throws
        // ClassCastException; the fragment then registers as all five kinds of listener.
        this.mediator = (HistoryFragmentMediator) context;
        mediator.addViewModeListener(this);
        mediator.addHistoryRangeListener(this);
        mediator.addTrackPairListener(this);
        mediator.addRecPairListener(this);
        mediator.addEventPairListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.LayoutRes.fragment_history_map, container, false);
        mapContainer = rootView.findViewById(AppResources.IdRes.map_layout);
        // The Google map fragment is added only on first creation, because after a restore the
        // child fragment manager brings it back itself.
        if (null == savedInstanceState) {
            if (ConfirmationDialogBuilder.getInstance(getActivity()).getMapType() == 1) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.disallowAddToBackStack();
                transaction.add(AppResources.IdRes.map_layout,
                        new GoogleMapFragment());
                transaction.commit();
                // Runs the transaction at once so that onActivityCreated can find the fragment by
                // id.
                getChildFragmentManager().executePendingTransactions();
            }
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters the same five listeners that onAttach added, then drops the mediator
        // reference.
        mediator.removeViewModeListener(this);
        mediator.removeHistoryRangeListener(this);
        mediator.removeTrackPairListener(this);
        mediator.removeRecPairListener(this);
        mediator.removeEventPairListener(this);
        mediator = null;
    }
}
