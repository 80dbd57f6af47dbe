/*
 * Keeps a zoom-level index of map objects and decides which of them to draw, show or hide as the
 * camera moves, leaving the map calls themselves to subclasses. Each dynamic object is filed under
 * the zoom level it reports from visibleFromZoom, in itemsByZoom and in the reverse map
 * zoomByItem, and the two are kept in step. Zoom changes, ready events and placement calls go
 * through that index, checking each object against the current bounds and zoom and dispatching it
 * by its concrete type to the abstract draw, show or hide method. Batch changes end with a redraw.
 */
package pl.cysavo.pda.android.shared.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import pl.cysavo.pda.android.shared.helpers.DisplayUtils;
import pl.cysavo.pda.android.shared.helpers.GeoUtils;
import pl.cysavo.pda.android.shared.map.overlay.Bounds;
import pl.cysavo.pda.android.shared.map.overlay.CircleOverlay;
import pl.cysavo.pda.android.shared.map.overlay.MapItem;
import pl.cysavo.pda.android.shared.map.overlay.MapObject;
import pl.cysavo.pda.android.shared.map.overlay.PolygonOverlay;
import pl.cysavo.pda.android.shared.map.overlay.ShapeOverlay;

public abstract class BaseMapController {
    public static final LatLng DEFAULT_CENTER = new LatLng(52.249663, 21.008480);
    /**
     * Map from a visibleFromZoom level to the dynamic objects filed under it; handleZoomChange
     * walks it by level.
     */
    private HashMap<Integer, ArrayList<MapObject>> itemsByZoom = new HashMap<Integer, ArrayList<MapObject>>();
    /**
     * Reverse of itemsByZoom, giving the level each object was filed under, so moveItemToZoom can
     * remove it from the right list after its level has changed.
     */
    private HashMap<MapObject, Integer> zoomByItem = new HashMap<MapObject, Integer>();
    protected Activity activity = null;
    protected MapEventListener eventListener;
    protected Object mapView = null;
    protected int paddingLeft = 0;
    protected int paddingTop = 0;
    protected int paddingRight = 0;
    protected int paddingBottom = 0;
    protected ReadyListener readyCallback;
    protected int lastZoom = 0;
    protected int zoomLevel = 0;
    protected int focusZoom = 0;
    protected int minZoom = 0;
    /**
     * Resolved ARGB colors keyed by color resource id, so each id is resolved through Resources
     * once.
     */
    protected HashMap<Integer, Integer> colorCache = new HashMap<Integer, Integer>();
    protected ZoomListener zoomListener;
    /**
     * Null until the first isTabletLayout call, which then stores the screen-size result for the
     * rest of the controller's life.
     */
    private Boolean tabletLayoutCache = null;

    public interface DoneListener {
        void onDone();
    }

    public interface MapEventListener {
        void onMarkerClick(MapItem markerItem);
        void onPathClick(PolygonOverlay path);
        void onMapClick(LatLng point);
        void onPolygonClick(ShapeOverlay polygon);
        void onMapLongClick(LatLng point);
    }

    public interface ReadyListener {
        void onReady();
    }

    public interface ControllerCallback {
        void onControllerReady(BaseMapController controller);
    }

    public interface ZoomListener {
        void onZoomChanged(int from, int to);
    }

    public interface SnapshotCallback {
        void onSnapshot(Bitmap bitmap);
    }

    public BaseMapController(Activity activity, Object mapView, MapEventListener eventListener, ReadyListener readyCallback, boolean interactive) {
        this.activity = activity;
        this.mapView = mapView;
        this.eventListener = eventListener;
        // Wraps the caller's listener so refreshVisibleItems runs before it; the caller's listener
        // may be null, in which case only the refresh happens.
        this.readyCallback = new ReadyListener() {
            @Override
            public void onReady() {
                refreshVisibleItems();
                if (readyCallback != null) {
                    readyCallback.onReady();
                }
            }
        };
        setInteractive(interactive);

        // Sends each zoom change into handleZoomChange, which updates the indexed objects for the
        // new level.
        this.zoomListener = new ZoomListener() {
            @Override
            public void onZoomChanged(int from, int to) {
                handleZoomChange(from, to);
            }
        };
    }

    /**
     * Hides dynamic objects filed at levels up to and including upto that lie outside bounds, then
     * redraws once; objects inside bounds are left as they are.
     */
    private void hideOutOfBoundsItems(Pair<LatLng, LatLng> bounds, int upto) {
        ArrayList<MapObject> toDelete = new ArrayList<MapObject>();
        for (int zoom : itemsByZoom.keySet()) {
            if (zoom <= upto) {
                for (MapObject item : itemsByZoom.get(zoom)) {
                    if (item.supportsDynamicMapActions() && !item.isInBounds(bounds)) {
                        hideItem(item, false);
                    }
                }
            }
        }
        redraw();
    }

    /**
     * Files a dynamic object in the zoom index, then shows it if it has a position and is either
     * not dynamic or visible at this zoom and layout and inside bounds; an object that fails the
     * test is left alone rather than hidden.
     */
    private void refreshItem(MapObject item, boolean animate, int zoom, boolean tablet, Pair<LatLng, LatLng> bounds) {
        if (item.supportsDynamicMapActions()) {
            registerItem(item, tablet);
        }
        if (item.hasPosition() && (!item.supportsDynamicMapActions() || (item.isVisible(tablet, zoom) && item.isInBounds(bounds)))) {
            showItem(item, tablet, animate);
        }
    }

    /**
     * PolygonOverlay is tested before ShapeOverlay, so an object that is both is shown as a path;
     * any other type throws.
     */
    private void showItem(MapObject item, boolean tablet, boolean animate) {
        if (item instanceof MapItem) {
            showMarker((MapItem) item, tablet, animate);
        } else if (item instanceof PolygonOverlay) {
            showPath((PolygonOverlay) item, tablet, animate);
        } else if (item instanceof ShapeOverlay) {
            showPolygon((ShapeOverlay) item, tablet, animate);
        } else if (item instanceof CircleOverlay) {
            showCircle((CircleOverlay) item, tablet, animate);
        } else {
            throw new RuntimeException("This type is not supported");
        }
    }

    /**
     * Handles a zoom change from oldZoom to newZoom. When zooming in, out-of-bounds objects at
     * levels up to oldZoom are hidden, then in-bounds objects at levels oldZoom+1 through newZoom
     * are drawn. When zooming out, in-bounds objects at levels above newZoom are hidden, and those
     * filed at exactly newZoom are drawn. The subclass hook and one redraw follow; equal levels do
     * nothing.
     */
    private void handleZoomChange(int oldZoom, int newZoom) {
        if (oldZoom != newZoom) {
            Pair<LatLng, LatLng> bounds = getBoundsWithMargin(getMarginDegrees());
            boolean tablet = isTabletLayout();
            if (newZoom > oldZoom) {
                hideOutOfBoundsItems(bounds, oldZoom);
                for (int zoom = oldZoom + 1; zoom <= newZoom; zoom++) {
                    ArrayList<MapObject> items = itemsByZoom.get(zoom);
                    if (items != null) {
                        for (MapObject item : items) {
                            if (item.supportsDynamicMapActions() && item.isInBounds(bounds)) {
                                displayItem(item, tablet, false);
                            }
                        }
                    }
                }
            } else {
                // For example, going from 14 to 12 hides levels 14 and 13 and then draws level 12.
                for (int zoom = oldZoom; zoom > newZoom; zoom--) {
                    ArrayList<MapObject> items = itemsByZoom.get(zoom);
                    if (items != null) {
                        for (MapObject item : items) {
                            if (item.supportsDynamicMapActions() && item.isInBounds(bounds)) {
                                hideItem(item, false);
                            }
                        }
                    }
                }
                ArrayList<MapObject> items = itemsByZoom.get(newZoom);
                if (items != null) {
                    for (MapObject item : items) {
                        if (item.supportsDynamicMapActions() && item.isInBounds(bounds)) {
                            displayItem(item, tablet, false);
                        }
                    }
                }
            }

            onZoomChange(oldZoom, newZoom);
            redraw();
        }
    }

    /**
     * Removes the object from both indexes, finding its list by the level it reports now rather
     * than the level stored in zoomByItem.
     */
    private void forgetItem(MapObject item) {
        boolean tablet = isTabletLayout();
        zoomByItem.remove(item);
        if (itemsByZoom.containsKey(item.visibleFromZoom(tablet))) {
            itemsByZoom.get(item.visibleFromZoom(tablet)).remove(item);
        }
    }

    /**
     * Same dispatch order as showItem, but calls the draw methods, which handleZoomChange and
     * refreshVisibleItems use for objects already in the index.
     */
    private void displayItem(MapObject item, boolean tablet, boolean animate) {
        if (item instanceof MapItem) {
            drawMarker((MapItem) item, tablet, animate);
        } else if (item instanceof PolygonOverlay) {
            drawPath((PolygonOverlay) item, tablet, animate);
        } else if (item instanceof ShapeOverlay) {
            drawPolygon((ShapeOverlay) item, tablet, animate);
        } else if (item instanceof CircleOverlay) {
            drawCircle((CircleOverlay) item, tablet, animate);
        } else {
            throw new RuntimeException("This type is not supported");
        }
    }

    private void hideItem(MapObject item, boolean animate) {
        if (item instanceof MapItem) {
            hideMarker((MapItem) item, animate);
        } else if (item instanceof PolygonOverlay) {
            hidePath((PolygonOverlay) item, animate);
        } else if (item instanceof ShapeOverlay) {
            hidePolygon((ShapeOverlay) item, animate);
        } else if (item instanceof CircleOverlay) {
            hideCircle((CircleOverlay) item, animate);
        } else {
            throw new RuntimeException("This type is not supported");
        }
    }

    /**
     * Appends the object to the list for its current level, creating the list on first use, and
     * records that level in zoomByItem.
     */
    private void registerItem(MapObject item, boolean tablet) {
        if (!itemsByZoom.containsKey(item.visibleFromZoom(tablet))) {
            itemsByZoom.put(item.visibleFromZoom(tablet), new ArrayList<MapObject>());
        }
        itemsByZoom.get(item.visibleFromZoom(tablet)).add(item);
        zoomByItem.put(item, item.visibleFromZoom(tablet));
    }

    /**
     * Re-files an object whose level may have changed. For example, an object stored at 10 that
     * now reports 12 is removed from list 10 and added to list 12; an unindexed object is simply
     * registered.
     */
    private void moveItemToZoom(MapObject item, boolean tablet) {
        if (zoomByItem.containsKey(item)) {
            int zoom = zoomByItem.get(item);
            zoomByItem.remove(item);
            itemsByZoom.get(zoom).remove(item);
        }
        registerItem(item, tablet);
    }

    /**
     * The margin is zero, so getBoundsWithMargin returns the plain getBounds corners.
     */
    private float getMarginDegrees() {
        return 0;
    }

    /**
     * For every indexed level at or below the current zoom, draws in-bounds dynamic objects and
     * hides the rest; objects filed above the current zoom are not touched. Ends with one redraw.
     */
    private void refreshVisibleItems() {
        Pair<LatLng, LatLng> bounds = getBoundsWithMargin(getMarginDegrees());
        for (int zoom : itemsByZoom.keySet()) {
            if (getZoom() >= zoom) {
                ArrayList<MapObject> items = itemsByZoom.get(zoom);
                boolean tablet = isTabletLayout();
                for (MapObject item : items) {
                    if (item.supportsDynamicMapActions()) {
                        if (item.isInBounds(bounds)) {
                            displayItem(item, tablet, false);
                        } else {
                            hideItem(item, false);
                        }
                    }
                }
            }
        }
        redraw();
    }

    /**
     * Returns the item's area color, resolving the resource id through the activity the first time
     * and from colorCache afterwards.
     */
    protected int getAreaColor(MapItem item) {
        if (colorCache.containsKey(item.getAdditionalAreaColorResId())) {
            return colorCache.get(item.getAdditionalAreaColorResId());
        }

        int argb = activity.getResources().getColor(item.getAdditionalAreaColorResId());
        colorCache.put(item.getAdditionalAreaColorResId(), argb);
        return argb;
    }

    /**
     * Treats first as the north-west corner and second as the south-east corner, and pushes each
     * edge outward by degrees. For example, (52, 21)/(51, 22) with 0.5 becomes (52.5, 20.5)/(50.5,
     * 22.5).
     */
    public Pair<LatLng, LatLng> getBoundsWithMargin(float degrees) {
        Pair<LatLng, LatLng> bounds = getBounds();
        return new Pair(new LatLng(bounds.first.latitude + degrees, bounds.first.longitude - degrees),
                new LatLng(bounds.second.latitude - degrees, bounds.second.longitude + degrees));
    }

    /**
     * Returns the north-west and south-east corners of the smallest box around the positions. An
     * empty list leaves the start values, giving north -90, west 180, south 90 and east -180, an
     * inverted box.
     */
    protected Pair<LatLng, LatLng> computeBounds(List<LatLng> positions)
    {
        double west = 180.0;
        double east = -180.0;
        double south = 90.0;
        double north = -90.0;
        for (LatLng position : positions) {
            if (position.latitude < south) {
                south = position.latitude;
            }
            if (position.longitude < west) {
                west = position.longitude;
            }
            if (position.latitude > north) {
                north = position.latitude;
            }
            if (position.longitude > east) {
                east = position.longitude;
            }
        }
        LatLng northWest = new LatLng(north, west);
        LatLng southEast = new LatLng(south, east);
        return new Pair<LatLng, LatLng>(northWest, southEast);
    }

    /**
     * Builds a LatLngBounds covering every point of every shape; the library builder throws
     * IllegalStateException when no point was included.
     */
    protected LatLngBounds boundsOf(Collection<ShapeOverlay> shapes) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (ShapeOverlay shape : shapes) {
            for (LatLng point : shape.getPoints()) {
                builder.include(point);
            }
        }
        return builder.build();
    }

    public Object getMapView() {
        return mapView;
    }

    protected abstract void onZoomChange(int oldZoom, int newZoom);

    /**
     * Stores the padding first, because applyPadding and hasPadding read these fields.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        applyPadding();
    }

    public void centerOn(LatLng position) {
        moveCamera(position, getDefaultZoom());
    }

    public abstract void moveCamera(LatLng center, float zoom);

    public abstract void animateCameraWithCallback(LatLng center, float zoom, int duration, ControllerCallback callback);

    public void animateCamera(LatLng center, float zoom, ControllerCallback callback) {
        animateCameraWithCallback(center, zoom, getAnimationDuration(), callback);
    }

    public void centerWithCallback(LatLng position, ControllerCallback callback) {
        animateCamera(position, getDefaultZoom(), callback);
    }

    public abstract void zoomToMarkers(Collection<ShapeOverlay> shapes, int durationMs, ControllerCallback callback);

    /**
     * An empty collection does nothing. A single item goes through centerOnPoints, which centers
     * it at the default zoom, and more than one item is fitted by animateToPoints over the
     * standard duration.
     */
    public void fitItems(Collection<MapItem> items, ControllerCallback callback) {
        if (items.size() != 0) {
            LatLng[] positions = new LatLng[items.size()];
            int i = 0;
            for (MapItem item : items) {
                positions[i] = new LatLng(item.getPosition().latitude, item.getPosition().longitude);
                i++;
            }
            if (positions.length > 1) {
                animateToPoints(positions, getAnimationDuration(), callback);
            } else {
                centerOnPoints(positions, callback);
            }
        }
    }

    /**
     * The tablet argument only decides whether a redraw follows; layout for visibility is always
     * taken from isTabletLayout.
     */
    public void showItems(Collection<MapObject> items, boolean tablet) {
        int zoom = getZoom();
        boolean tabletLayout = isTabletLayout();
        Pair<LatLng, LatLng> bounds = getBoundsWithMargin(getMarginDegrees());
        for (MapObject item : items) {
            refreshItem(item, false, zoom, tabletLayout, bounds);
        }
        if (tablet) {
            redraw();
        }
    }

    /**
     * More than one point is fitted by animation, and one point is centered at the default zoom.
     * An empty list fails on points.get(0) with IndexOutOfBoundsException.
     */
    public void fitPoints(List<LatLng> points, ControllerCallback callback) {
        if (points.size() > 1) {
            animateToPoints(points.toArray(new LatLng[points.size()]), getAnimationDuration(), callback);
        } else {
            centerWithCallback(points.get(0), callback);
        }
    }

    public abstract void takeSnapshot(SnapshotCallback callback);

    /**
     * Hides the object before removing it from the index, so the hide call still sees it filed;
     * non-dynamic objects are only hidden.
     */
    public void removeItem(MapObject item, boolean animate) {
        hideItem(item, animate);
        if (item.supportsDynamicMapActions()) {
            forgetItem(item);
        }
    }

    protected abstract void hideCircle(CircleOverlay overlay, boolean animate);

    protected abstract void showCircle(CircleOverlay overlay, boolean tablet, boolean animate);

    protected abstract void hideMarker(MapItem marker, boolean animate);

    protected abstract void showMarker(MapItem marker, boolean tablet, boolean animate);

    /**
     * Uses the current zoom, layout and bounds. Unlike placeItem, it never hides an object that
     * fails the visibility test and appends to the index without first removing an earlier entry.
     */
    public void setItemVisible(MapObject item, boolean animate) {
        refreshItem(item, animate, getZoom(), isTabletLayout(), getBoundsWithMargin(getMarginDegrees()));
    }

    protected abstract void hidePath(PolygonOverlay path, boolean animate);

    protected abstract void showPath(PolygonOverlay path, boolean tablet, boolean animate);

    protected abstract void hidePolygon(ShapeOverlay polygon, boolean animate);

    protected abstract void showPolygon(ShapeOverlay polygon, boolean tablet, boolean animate);

    public void zoomToPolygon(ShapeOverlay polygon, int durationMs, ControllerCallback callback) {
        ArrayList<ShapeOverlay> shapes = new ArrayList<ShapeOverlay>();
        shapes.add(polygon);
        zoomToMarkers(shapes, durationMs, callback);
    }

    /**
     * Fits all bounds when the shape is near the centre, otherwise the shape alone, in half the
     * animation duration.
     */
    public void fitPolygonWithin(ShapeOverlay shape, Collection<ShapeOverlay> bounds) {
        if (isNearCenter(shape.getCenterPoint())) {
            zoomToMarkers(bounds, getAnimationDuration() / 2, null);
        } else {
            zoomToPolygon(shape, getAnimationDuration() / 2, null);
        }
    }

    public abstract void setInteractive(boolean interactive);

    public abstract void animateToPoints(LatLng[] points, int duration, ControllerCallback callback);

    /**
     * An empty array fails on points[0] with ArrayIndexOutOfBoundsException.
     */
    public void centerOnPoints(LatLng[] points, ControllerCallback callback) {
        if (points.length > 1) {
            animateToPoints(points, getAnimationDuration(), callback);
        } else {
            centerWithCallback(points[0], callback);
        }
    }

    protected abstract boolean isCircleVisible(CircleOverlay circle);

    /**
     * Uses the same type order as showItem, so an object that is both a PolygonOverlay and a
     * ShapeOverlay is checked as a path.
     */
    public boolean isItemVisible(MapObject item) {
        if (item instanceof MapItem) {
            return isMarkerVisible((MapItem) item);
        } else if (item instanceof PolygonOverlay) {
            return isPathVisible((PolygonOverlay) item);
        } else if (item instanceof ShapeOverlay) {
            return isPolygonVisible((ShapeOverlay) item);
        } else if (item instanceof CircleOverlay) {
            return isCircleVisible((CircleOverlay) item);
        } else {
            throw new RuntimeException("This type is not supported");
        }
    }

    protected abstract boolean isPathVisible(PolygonOverlay polygon);

    protected abstract boolean isPolygonVisible(ShapeOverlay polygon);

    public abstract LatLng getCenter();

    protected abstract void drawCircle(CircleOverlay circle, boolean tablet, boolean animate);

    protected abstract void drawMarker(MapItem marker, boolean tablet, boolean animate);

    /**
     * Moves a dynamic object to its current level in the index, then draws it if eligible by the
     * same test as refreshItem, and otherwise hides it. Placing the same object twice therefore
     * does not duplicate it in the index.
     */
    public void placeItem(MapObject item, boolean animate) {
        if (item.supportsDynamicMapActions()) {
            moveItemToZoom(item, isTabletLayout());
        }
        if (item.hasPosition() && (!item.supportsDynamicMapActions() || (item.isVisible(isTabletLayout(), getZoom()) && item.isInBounds(getBoundsWithMargin(getMarginDegrees()))))) {
            displayItem(item, isTabletLayout(), animate);
        } else {
            hideItem(item, animate);
        }
    }

    protected abstract void drawPath(PolygonOverlay polygon, boolean tablet, boolean animate);

    protected abstract void drawPolygon(ShapeOverlay polygon, boolean tablet, boolean animate);

    // True when the point lies within 2% of the visible span from the map center on both axes.
    public boolean isNearCenter(LatLng point) {
        LatLng center = getCenter();
        Bounds viewport = getViewport();
        // For example, a viewport 0.5 degrees tall gives a latitude limit of 0.01 degrees; both
        // the latitude and the longitude test must pass.
        return Math.abs(center.latitude - point.latitude) < (Math.abs(viewport.getStart().latitude - viewport.getEnd().latitude) * 2 / 100)
                && Math.abs(center.longitude - point.longitude) < (Math.abs(viewport.getEnd().longitude - viewport.getStart().longitude) * 2 / 100);
    }

    protected abstract boolean isMarkerVisible(MapItem marker);

    /**
     * Near the center it toggles the zoom: at or below the default zoom it goes to max zoom,
     * otherwise back to the default. Elsewhere it pans while keeping the current zoom, unless that
     * is 1 or less, in which case the default zoom is used. With default 15 and max 20, a zoom of
     * 14 becomes 20 and 18 becomes 15.
     */
    public void zoomToPoint(LatLng point) {
        if (isNearCenter(point)) {
            animateCamera(point, getZoom() <= getDefaultZoom() ? getMaxZoom() : getDefaultZoom(), null);
        } else {
            animateCamera(point, getZoom() > 1 ? getZoom() : getDefaultZoom(), null);
        }
    }

    public abstract boolean hasVisibleArea();

    public abstract Pair<LatLng, LatLng> getBounds();

    public abstract int getZoom();

    public abstract boolean isLoaded();

    /**
     * True when at least one side has non-zero padding.
     */
    public boolean hasPadding() {
        return !(paddingLeft == 0 && paddingTop == 0 && paddingRight == 0 && paddingBottom == 0);
    }

    protected abstract void applyPadding();

    public boolean isTabletLayout() {
        return tabletLayoutCache != null ? tabletLayoutCache : (tabletLayoutCache = DisplayUtils.isLargeScreen(activity));
    }

    public abstract Bounds getViewport();

    /**
     * In milliseconds. fitPolygonWithin halves it to 600.
     */
    public int getAnimationDuration() {
        return 1200;
    }

    public abstract float getDefaultZoom();

    public abstract float getMaxZoom();

    /**
     * Clears only the two indexes before calling the subclass hook. Removing the drawn objects
     * from the map is left to onItemsCleared.
     */
    public void clearItems() {
        itemsByZoom.clear();
        zoomByItem.clear();
        onItemsCleared();
    }

    protected abstract void onItemsCleared();

    public abstract void redraw();

    public abstract boolean isReady();

    /**
     * Takes the first component of GeoUtils.displacementMeters between the viewport's start and
     * end and divides it by 16; a value of 1600 gives 100.
     */
    protected double getPixelScale() {
        Bounds viewport = getViewport();
        return GeoUtils.displacementMeters(viewport.getStart(), viewport.getEnd()).first / 16;
    }
}
