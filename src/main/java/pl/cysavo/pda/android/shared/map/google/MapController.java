/*
 * Drives a Google Maps GoogleMap for the base map controller. It turns MapItem markers with
 * optional area circles, ShapeOverlay polylines, PolygonOverlay polygons and CircleOverlay circles
 * into map objects, and keeps each one in a HashMap keyed by its overlay so later draw, hide,
 * visibility and clear calls can find the object to update or remove. The show methods always add
 * a new map object, the hide methods remove and forget it, and the draw methods either update in
 * place or hide and then show again. A camera listener tracks the whole-number zoom, redraws items
 * that have area circles when it changes, and notifies the zoom and ready listeners. Map clicks,
 * long clicks and marker clicks are matched back to overlays and forwarded to the event listener.
 */
package pl.cysavo.pda.android.shared.map.google;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.util.Pair;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import pl.cysavo.pda.android.shared.fragments.GoogleMapFragment;
import pl.cysavo.pda.android.shared.images.BaseMapController;
import pl.cysavo.pda.android.shared.geo.math.GeoPolygon;
import pl.cysavo.pda.android.shared.map.overlay.Bounds;
import pl.cysavo.pda.android.shared.map.overlay.CircleOverlay;
import pl.cysavo.pda.android.shared.map.overlay.MapItem;
import pl.cysavo.pda.android.shared.map.overlay.PolygonOverlay;
import pl.cysavo.pda.android.shared.map.overlay.ShapeOverlay;

/**
 * Acts as the GoogleMap click, long-click and marker-click listener, and as the callback for
 * location permission results. All map objects it creates are owned by the five HashMaps below, so
 * anything added to the map outside them cannot be hidden, updated or cleared here.
 */
public class MapController extends BaseMapController implements ActivityCompat.OnRequestPermissionsResultCallback,
                                                               GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener
{
    // Konfiguracja
    public static float minZoom3   = 10f;
    /**
     * Returned by getMaxZoom; it is static and non-final, so changing it affects every controller
     * instance.
     */
    public static float maxZoom    = 15f;
    /**
     * Returned by getDefaultZoom; it is static and shared in the same way as maxZoom.
     */
    public static float defaultZoom = 13;
    public static float focusZoom2  = 15;
    
    // Referencje do obiektów
    private GoogleMapFragment fragment;
    /**
     * One entry per MapItem currently on the map. The same MapItem can also appear in circles, but
     * an item may have a marker without a circle.
     */
    private HashMap<MapItem, Marker>       markers  = new HashMap<>();    // aktualne znaczniki na mapie
    /**
     * Holds only items whose area range was positive when drawn. drawMarker and the camera
     * listener update or remove entries here.
     */
    private HashMap<MapItem, Circle>       circles  = new HashMap<>();    // aktualne okręgi referencyjne na mapie
    /**
     * ShapeOverlay keys are drawn as polylines; the showPolygon, hidePolygon and drawPolygon
     * methods work on this map despite their names.
     */
    private HashMap<ShapeOverlay, Polyline> polylines = new HashMap<>();
    /**
     * PolygonOverlay keys are drawn as filled polygons; the showPath, hidePath and drawPath
     * methods work on this map.
     */
    private HashMap<PolygonOverlay, Polygon> polygons  = new HashMap<>();
    /**
     * CircleOverlay keys map to standalone circles, separate from the per-marker area circles in
     * circles.
     */
    private HashMap<CircleOverlay, Circle>  circleAreas = new HashMap<>();
    
    // Zmienne wewnętrzne
    private ArrayList<Float> zoomResolutions = new ArrayList<>();
    /**
     * Entries are only ever added, so each bitmap's descriptor is reused for the controller's
     * lifetime and survives onItemsCleared.
     */
    private HashMap<Bitmap, BitmapDescriptor> iconCache = new HashMap<>();
    /**
     * Stores the last whole-number zoom seen by the camera listener. It starts at 0, so the first
     * camera change at any nonzero zoom triggers a redraw and reports 0 as the old level.
     */
    private int lastZoom2 = 0;
    /**
     * Set when drawMarker handles a selected item. It is compared by reference to decide whether
     * to hide an info window, and nothing shown here resets it.
     */
    private Marker selectedMarker = null;
    
    /**
     * Registers this object as the click, long-click and marker-click listener, so the callbacks
     * below receive every map event. The location button starts in the state given by
     * useGooglePickup, but any later setInteractive call turns it off.
     */
    public MapController(Activity activity, GoogleMapFragment fragment, GoogleMap map, MapEventListener eventListener, ReadyListener readyCallback, boolean interactive, boolean useGooglePickup)
    {
        super(activity, map, eventListener, readyCallback, interactive);
        this.fragment = fragment;
        
        // Ustaw listenery
        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnMapLongClickListener(this);
        
        // Recenters on the base class DEFAULT_CENTER whenever the visible region's far-left corner
        // has a negative longitude at construction time.
        if (map.getProjection().getVisibleRegion().farLeft.longitude < 0)
            centerOn(DEFAULT_CENTER);
        
        // Ustaw przycisk google pickup
        map.getUiSettings().setMyLocationButtonEnabled(useGooglePickup);
        
        // Pobierz listę zoomów
        fillZoomResolutions(zoomResolutions);
        
        // Zmiana kamery
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
        {
            // Compares zooms truncated to int, so moving from 13.2 to 13.9 triggers nothing, but
            // 13.9 to 14.0 does. The ready callback is called on every camera change, not only the
            // first one.
            @Override
            public void onCameraChange(CameraPosition cameraPosition)
            {
                // Poziom zbliżenia zmieniony
                if ((int) cameraPosition.zoom != lastZoom2)
                {
                    // Przerysuj / zaktualizuj okręgi
                    boolean bTab = isTabletLayout();
                    // Only items that already have an area circle are redrawn; drawMarker
                    // recomputes each radius with the current getPixelScale floor and updates the
                    // visibility for the new zoom.
                    for (Map.Entry<MapItem, Circle> m : circles.entrySet())
                    {
                        // drawMarker can remove the item's own entry from circles when its area
                        // range has dropped to 0 or below.
                        drawMarker(m.getKey(), bTab, true);
                    }
                    
                    // Powiadom o zmianie zbliżenia
                    if (zoomListener != null)
                        zoomListener.onZoomChanged(lastZoom2, (int) cameraPosition.zoom);
                    
                    // Zapamiętaj poziom zbliżenia do śledzenia zmiany
                    lastZoom2 = (int) cameraPosition.zoom;
                }
                
                // Powiadom o załadowaniu mapy
                if (MapController.this.readyCallback != null)
                    MapController.this.readyCallback.onReady();
            }
        });
    }
    
    /**
     * Looks up the descriptor by the Bitmap object itself. It calls BitmapDescriptorFactory only
     * on the first use of a bitmap, so redrawing many markers that share one bitmap creates one
     * descriptor.
     */
    private BitmapDescriptor cachedIcon(Bitmap bitmap)
    {
        BitmapDescriptor result;
        if (iconCache.containsKey(bitmap))
            result = iconCache.get(bitmap);
        else
        {
            result = BitmapDescriptorFactory.fromBitmap(bitmap);
            iconCache.put(bitmap, result);
        }
        return result;
    }
    
    /**
     * Does nothing when the fragment has no view; in that case the callback is never invoked. This
     * is the single entry point for animated camera moves in this class.
     */
    private void animateCamera2(CameraUpdate update, int durationMs, final ControllerCallback callback)
    {
        if (fragment.getView() != null)
        {
            // The callback fires only from onFinish. A cancelled animation, for example one
            // interrupted by another camera move, leaves the caller without a notification.
            getMarginDegrees().animateCamera(update, durationMs, new GoogleMap.CancelableCallback()
            {
                @Override
                public void onFinish()
                {
                    if (callback != null)
                        callback.onControllerReady(MapController.this);
                }
                
                @Override
                public void onCancel()
                {
                
                }
            });
        }
    }
    
    /**
     * Fills a table indexed by whole zoom level, 0 through 20, giving 21 entries. Index 0 is a 0
     * placeholder so that the indexes line up with the levels. From index 2 on, each value is
     * about half the one before it.
     */
    private void fillZoomResolutions(ArrayList<Float> into)
    {
        into.add(0f);                 // 0
        into.add(591657550.5f);       // 1
        into.add(295828775.3f);       // 2
        into.add(147914387.6f);       // 3
        into.add(73957193.82f);       // 4
        into.add(36978596.91f);       // 5
        into.add(18489298.45f);       // 6
        into.add(9244649.227f);       // 7
        into.add(4622324.614f);       // 8
        into.add(2311162.307f);       // 9
        into.add(1155581.153f);       // 10
        into.add(577790.5767f);       // 11
        into.add(288895.2884f);       // 12
        into.add(144447.6442f);       // 13
        into.add(72223.8221f);        // 14
        into.add(36111.91105f);       // 15
        into.add(18055.95552f);       // 16
        into.add(9027.977761f);       // 17
        into.add(4513.988881f);       // 18
        into.add(2256.994440f);       // 19
        into.add(1128.497220f);       // 20
    }
    
    /**
     * Called after a marker is added, or when an existing item has no circle yet. It returns
     * without drawing if the item has no position or its area range is 0 or below, so those items
     * never get an entry in circles.
     */
    private void addAreaCircle(MapItem mapItem, boolean useTablet)
    {
        // Pozycja nie jest ustawiona, albo obszar aktywności == 0
        if (mapItem.getPosition() == null || mapItem.getAdditionalAreaRange() <= 0)
            return;
        
        // Utwórz okrąg
        int fillColor = getAreaColor(mapItem);
        // The radius never goes below getPixelScale(). For example, a range of 50 with a pixel
        // scale of 120 gives a radius of 120, while a range of 300 stays 300. The stroke is
        // transparent, so only the fill color from getAreaColor shows.
        CircleOptions cc = new CircleOptions()
                .center(mapItem.getPosition())
                .radius(Math.max(mapItem.getAdditionalAreaRange(), getPixelScale()))
                .fillColor(fillColor)
                .strokeColor(Color.TRANSPARENT)
                .strokeWidth(3)
                .visible(mapItem.isVisible(useTablet, getZoom()));
        Circle circle = getMarginDegrees().addCircle(cc);
        circles.put(mapItem, circle);
    }
    
    /**
     * Returns the pixel padding used for bounds-based camera updates. It returns 0 while the
     * fragment has no view, because both branches below need the view's size.
     */
    private int boundsPadding()
    {
        // View nie jest jeszcze gotowe
        if (fragment.getView() == null)
            return 0;
        
        // Ustawiono padding jako dodatek
        if (hasPadding())
        {
            // With paddings of left 10, top 30, right 400 and bottom 40 on a 600x900 view, the
            // largest value is 400. The next line caps it at min(600/3, 900/3) = 200.
            int result = Math.max(paddingRight, Math.max(paddingLeft, Math.max(paddingTop, paddingBottom)));
            return Math.min(result, Math.min(fragment.getView().getWidth() / 3, fragment.getView().getHeight() / 3));
        }
        
        // Obliczone domyślnie
        return getPaddingSize();
    }

    /**
     * Returns the same GoogleMap that getMarginDegrees casts from the base class map view.
     */
    @Override
    public Object getMapView()
    {
        return getMarginDegrees();
    }
    
    // On zoom change
    @Override
    protected void onZoomChange(int oldLevel, int newLevel)
    {
        // Ustawienia standardowe
        boolean useTablet = isTabletLayout();
        
        // Zmień widoczność markerów
        for (Map.Entry<MapItem, Marker> entry : markers.entrySet())
        {
            // Visibility comes from each overlay's isVisible(useTablet, newLevel). Objects are
            // shown or hidden rather than removed, so they stay in their maps.
            Marker marker = entry.getValue();
            marker.setVisible(entry.getKey().isVisible(useTablet, newLevel));
        }
        
        // Zmień widocznośc okręgów
        for (Map.Entry<MapItem, com.google.android.gms.maps.model.Circle> entry : circles.entrySet())
        {
            Circle circle = entry.getValue();
            circle.setVisible(entry.getKey().isVisible(useTablet, newLevel));
        }

        // Zmień widoczność ścieżek
        for (Map.Entry<ShapeOverlay, com.google.android.gms.maps.model.Polyline> entry : polylines.entrySet())
        {
            Polyline polyline = entry.getValue();
            polyline.setVisible(entry.getKey().isVisible(useTablet, newLevel));
        }

        // Zmień widoczność wielokątów
        for (Map.Entry<PolygonOverlay, com.google.android.gms.maps.model.Polygon> entry : polygons.entrySet())
        {
            Polygon polygon = entry.getValue();
            polygon.setVisible(entry.getKey().isVisible(useTablet, newLevel));
        }

        // Zmień widoczność okręgów obszaru
        for (Map.Entry<CircleOverlay, com.google.android.gms.maps.model.Circle> entry : circleAreas.entrySet())
        {
            Circle circle = entry.getValue();
            circle.setVisible(entry.getKey().isVisible(useTablet, newLevel));
        }
    }
    
    // Publiczne akcesory -----------------------------------------------------------------------------------------

    @Override
    public void moveCamera(LatLng center, float zoom)
    {
        // Jumps without animation and is skipped when the fragment has no view, just like
        // animateCamera2.
        if (fragment.getView() != null)
            getMarginDegrees().moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
    }
    
    @Override
    public void animateCameraWithCallback(LatLng geoPoint, float zoomLevel, int duration, ControllerCallback callback)
    {
        // Builds a full camera position from the target and zoom. The bearing and tilt are left at
        // the builder's defaults.
        CameraPosition cp = CameraPosition.builder().target(geoPoint).zoom(zoomLevel).build();
        animateCamera2(CameraUpdateFactory.newCameraPosition(cp), duration, callback);
    }
    
    @Override
    public void zoomToMarkers(Collection<ShapeOverlay> points, int durationMs, ControllerCallback callback)
    {
        // Fits the camera to boundsOf(points) with the padding from boundsPadding, which is 0
        // while the fragment has no view.
        LatLngBounds boundsByPath = boundsOf(points);
        animateCamera2(CameraUpdateFactory.newLatLngBounds(boundsByPath, boundsPadding()), durationMs, callback);
    }
    
    @Override
    public void takeSnapshot(SnapshotCallback callback)
    {
        final SnapshotCallback _callback = callback;
        // The map delivers the bitmap asynchronously. The given callback is invoked from the map's
        // snapshot callback, so it must not be null.
        getMarginDegrees().snapshot(new GoogleMap.SnapshotReadyCallback()
        {
            @Override
            public void onSnapshotReady(Bitmap bitmap)
            {
                _callback.onSnapshot(bitmap);
            }
        });
    }
    
    @Override
    protected void hideCircle(CircleOverlay circleOverlay, boolean animate)
    {
        // Removes the circle from the map first and then forgets it. An overlay that is not shown
        // is ignored.
        if (circleAreas.containsKey(circleOverlay))
        {
            circleAreas.get(circleOverlay).remove();
            circleAreas.remove(circleOverlay);
        }
    }

    /**
     * Always adds a new circle and stores it under the overlay. If the overlay was already shown,
     * the earlier Circle is no longer tracked, which is why drawCircle hides before showing.
     */
    @Override
    protected void showCircle(CircleOverlay circleOverlay, boolean useTablet, boolean animate)
    {
        // Utwórz okrąg
        Circle circle = getMarginDegrees().addCircle(new CircleOptions()
                        .center(circleOverlay.getCenterPoint())
                        .radius(circleOverlay.getRange())
                        .zIndex(circleOverlay.getZIndex())
                        .fillColor(circleOverlay.getFillColor(activity))
                        .strokeColor(circleOverlay.useStroke() ? circleOverlay.getStrokeColor(activity) : Color.TRANSPARENT)
                        .visible(circleOverlay.isVisible(useTablet, getZoom())));

        // Dodaj do kolekcji aktualnie wyświetlanych
        circleAreas.put(circleOverlay, circle);
    }

    @Override
    protected void hideMarker(MapItem mapItem, boolean animate)
    {
        // Looks up both the marker and the area circle first, so each is removed independently
        // even when only one of them exists.
        Marker marker = markers.get(mapItem);
        Circle circle = circles.get(mapItem);
        
        if (marker != null)
        {
            marker.remove();
            markers.remove(mapItem);
        }
        
        if (circle != null)
        {
            circle.remove();
            circles.remove(mapItem);
        }
    }
    
    /**
     * Adds a flat marker anchored at its center, so the icon's middle sits on the position.
     * Without a map image, the map's default marker icon is used. An existing marker for the item
     * is not removed here.
     */
    @Override
    protected void showMarker(MapItem mapItem, boolean useTablet, boolean animate)
    {
        // Dodaj nowy marker
        MarkerOptions options = new MarkerOptions()
                .title(mapItem.getName())
                .flat(true)
                .rotation(0f)
                .anchor(0.5f, 0.5f)
                .position(mapItem.getPosition())
                .zIndex(mapItem.getZIndex())
                .visible(mapItem.isVisible(useTablet, getZoom()));
        
        // Dobierz ikone
        if (mapItem.getMapImage(activity) != null)
        {
            // getMapImage is called twice, once in the null check and once here; the cache keys on
            // whichever Bitmap this second call returns.
            BitmapDescriptor descriptor = cachedIcon(mapItem.getMapImage(activity));
            options = options.icon(descriptor);
        }
        
        // Dodaj znacznik
        Marker marker = getMarginDegrees().addMarker(options);
        // Shows the info window at creation for selected items, but does not set selectedMarker;
        // drawMarker does that on a later update.
        if (mapItem.isSelected())
            marker.showInfoWindow();
        // The area circle is added after the marker is stored, so drawMarker sees both entries
        // when it runs next.
        markers.put(mapItem, marker);
        
        // Dodaj kolo referencyjne
        addAreaCircle(mapItem, useTablet);
    }

    /**
     * Removes the filled polygon for this overlay from the map and from polygons. An overlay that
     * is not shown is ignored.
     */
    @Override
    public void hidePath(PolygonOverlay polygon, boolean animate)
    {
        if (polygons.containsKey(polygon))
        {
            polygons.get(polygon).remove();
            polygons.remove(polygon);
        }
    }
    
    /**
     * Draws with geodesic off, so edges are straight on the map projection. The stroke is
     * transparent unless the overlay's useStroke() returns true.
     */
    @Override
    public void showPath(PolygonOverlay polygon, boolean useTablet, boolean animate)
    {
        // Utwórz wielokąt
        com.google.android.gms.maps.model.Polygon areaPath = getMarginDegrees().addPolygon(new PolygonOptions()
                        .addAll(polygon.getPoints())
                        .geodesic(false)
                        .zIndex(polygon.getZIndex())
                        .fillColor(polygon.getFillColor(activity))
                        .strokeColor(polygon.useStroke() ? polygon.getStrokeColor(activity) : Color.TRANSPARENT)
                        .visible(polygon.isVisible(useTablet, getZoom())));

        // Dodaj do kolekcji aktualnie wyświetlanych
        polygons.put(polygon, areaPath);
    }
    
    /**
     * Works on polylines. The ShapeOverlay is drawn as a line, and an overlay that is not shown is
     * ignored.
     */
    @Override
    protected void hidePolygon(ShapeOverlay polygon, boolean animate)
    {
        if (polylines.containsKey(polygon))
        {
            polylines.get(polygon).remove();
            polylines.remove(polygon);
        }
    }

    /**
     * Lines are drawn with geodesic on, so long segments follow great-circle curves, unlike the
     * straight edges in showPath.
     */
    @Override
    protected void showPolygon(ShapeOverlay polygon, boolean useTablet, boolean animate)
    {
        // Utwórz wielokąt
        com.google.android.gms.maps.model.Polyline polyPath = getMarginDegrees().addPolyline(new PolylineOptions()
                .addAll(polygon.getPoints())
                .width(polygon.getWidth(activity))
                .geodesic(true)
                .zIndex(polygon.getZIndex())
                .color(polygon.getStrokeColor(activity))
                .visible(polygon.isVisible(useTablet, getZoom())));

        // Dodaj do kolekcji aktualnie wyświetlanych
        polylines.put(polygon, polyPath);
    }
    
    @Override
    public void setInteractive(boolean interactive)
    {
        // Every branch turns off the my-location button, so the map keeps no button from the
        // constructor's useGooglePickup once this runs. Only the my-location layer depends on
        // interactive and on permission.
        if (interactive)
        {
            // Ustaw lokalizację
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                // Either fine or coarse location permission is enough to enable the my-location
                // layer.
                getMarginDegrees().setMyLocationEnabled(interactive);
                getMarginDegrees().getUiSettings().setMyLocationButtonEnabled(false);
            }
            else // Nie ma uprawnień na lokalizację
            {
                getMarginDegrees().setMyLocationEnabled(false);
                getMarginDegrees().getUiSettings().setMyLocationButtonEnabled(false);
            }
        }
        else // wyłączona interakcja
        {
            getMarginDegrees().setMyLocationEnabled(false);
            getMarginDegrees().getUiSettings().setMyLocationButtonEnabled(false);
        }
    }
    
    @Override
    public void animateToPoints(LatLng[] points, int durationMs, ControllerCallback callback)
    {
        // LatLngBounds.Builder.build() throws IllegalStateException when no point was included, so
        // an empty array fails here.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng geoPoint : points)
        {
            bounds.include(geoPoint);
        }
        // The animation length comes from getAnimationDuration(); the durationMs argument is not
        // passed on.
        animateCamera2(CameraUpdateFactory.newLatLngBounds(bounds.build(), boundsPadding()), getAnimationDuration(), callback);
    }
    
    /**
     * Reports whether the overlay is tracked on the map, not whether it is currently visible at
     * this zoom; a tracked circle may have visible set to false.
     */
    @Override
    protected boolean isCircleVisible(CircleOverlay circleOverlay)
    {
        return circleAreas.containsKey(circleOverlay);
    }

    @Override
    protected boolean isPathVisible(PolygonOverlay polygon)
    {
        return polygons.containsKey(polygon);
    }

    @Override
    protected boolean isPolygonVisible(ShapeOverlay polygon)
    {
        return polylines.containsKey(polygon);
    }

    @Override
    public LatLng getCenter()
    {
        return getMarginDegrees().getCameraPosition().target;
    }
    
    /**
     * Recreates the circle instead of updating it. Hiding first keeps circleAreas from holding a
     * stale Circle.
     */
    @Override
    protected void drawCircle(CircleOverlay circleOverlay, boolean useTablet, boolean animate)
    {
        // Okrąg jest rysowany od nowa

        // Wyczyść wygaszane koło
        hideCircle(circleOverlay, animate);

        // Rysuj koło w nowej formie
        showCircle(circleOverlay, useTablet, animate);
    }
    
    /**
     * If a marker exists, it is updated in place: title, z-index, position, icon when the image is
     * not null, visibility and selection. Otherwise a marker is created only if the item has a
     * position. A selected item shows its info window only when it lies inside
     * getBoundsWithMargin(0), and its marker becomes selectedMarker. A deselected item whose
     * marker is selectedMarker has its window hidden.
     */
    @Override
    protected void drawMarker(MapItem mapItem, boolean useTablet, boolean animate)
    {
        // Pobierz marker
        Marker marker = markers.get(mapItem);
        
        // Znacznik istnieje
        if (marker != null)
        {
            // Ukrywaj okienko info
            if (marker == selectedMarker)
                marker.hideInfoWindow();
            
            // Popraw / aktualizuj ustawienia znacznika
            marker.setTitle(mapItem.getName());
            // When getMapImage returns null, the marker keeps whatever icon it had before instead
            // of falling back to the default.
            marker.setZIndex(mapItem.getZIndex());
            
            // Pozycja różna - zaaplikuj nową
            if (mapItem.getPosition() != null && marker.getPosition() != mapItem.getPosition())
                marker.setPosition(mapItem.getPosition());
            
            // Aktualizuj obrazek - jeśli nie, bierz ostatni
            if (mapItem.getMapImage(activity) != null)
                marker.setIcon(cachedIcon(mapItem.getMapImage(activity)));
            
            // Aktualizuj widoczność
            marker.setVisible(mapItem.isVisible(useTablet, getZoom()));
            
            // Zaznaczanie markera
            if (mapItem.isSelected())
            {
                // Pokazuj info (jeśli widoczny)
                if (mapItem.isInBounds(getBoundsWithMargin(0)))
                    marker.showInfoWindow();
                
                // Zapisz marker
                selectedMarker = marker;
            }
            else if (marker == selectedMarker) // Odznaczanie markera
            {
                // Ukryj okno info
                marker.hideInfoWindow();
            }
        }
        else if (mapItem.getPosition() != null) // Marker nie istnieje i pozycja jest znana, dodaj nowy
            showMarker(mapItem, useTablet, animate);
        
        // Znajdź okrąg
        Circle circle = circles.get(mapItem);
        // An existing circle is resized with the same getPixelScale floor as addAreaCircle, or
        // removed when the range is 0 or below. With no circle, addAreaCircle decides, returning
        // early when there is no position or no positive range.
        if (circle != null)
        {
            // Ustawiony range
            if (mapItem.getAdditionalAreaRange() > 0)
            {
                // Aktualizuj wielkość
                circle.setRadius(Math.max(mapItem.getAdditionalAreaRange(), getPixelScale()));
                
                // Aktualizuj pozycję
                if (mapItem.getPosition() != null && circle.getCenter() != mapItem.getPosition())
                    circle.setCenter(mapItem.getPosition());
                
                // Ustaw widoczność
                circle.setVisible(mapItem.isVisible(useTablet, getZoom()));
            }
            else // Usuń promień
            {
                // Removing from circles here changes that map while the camera listener may be
                // iterating it.
                circles.get(mapItem).remove();
                circles.remove(mapItem);
            }
        }
        else // Utwórz nowy
            addAreaCircle(mapItem, useTablet);
    }

    /**
     * Recreates the polygon. The showLabel argument is passed where showPath expects useTablet.
     */
    @Override
    public void drawPath(PolygonOverlay polygon, boolean showLabel, boolean animate)
    {
        // Strefa jest rysowana od nowa

        // Wyczyść wygaszaną strefę
        hidePath(polygon, animate);

        // Rysuj strefę w nowej formie
        showPath(polygon, showLabel, animate);
    }
    
    /**
     * Reuses an existing polyline by updating its points, width, z-index, color and visibility. It
     * creates one through showPolygon only when none is tracked. Here showLabel is used as the
     * useTablet flag for visibility.
     */
    @Override
    protected void drawPolygon(ShapeOverlay polygon, boolean showLabel, boolean animate)
    {
        Polyline drawPath = polylines.get(polygon);
        
        // Polilinia już jest na mapie
        if (drawPath != null)
        {
            // Aktualizuj parametry
            drawPath.setPoints(polygon.getPoints());
            drawPath.setWidth(polygon.getWidth(activity));
            drawPath.setZIndex(polygon.getZIndex());
            drawPath.setColor(polygon.getStrokeColor(activity));
            drawPath.setVisible(polygon.isVisible(showLabel, getZoom()));
        }
        else // Nowa polilinia
            showPolygon(polygon, showLabel, animate);
    }

    /**
     * True when the item has a marker on the map, whether or not that marker is visible at this
     * zoom.
     */
    @Override
    protected boolean isMarkerVisible(MapItem markerOverlay)
    {
        return markers.containsKey(markerOverlay);
    }

    /**
     * Compares the near-left and far-right corners of the visible region to 0.
     */
    @Override
    public boolean hasVisibleArea()
    {
        LatLng nearLeft = getMarginDegrees().getProjection().getVisibleRegion().nearLeft;
        LatLng farRight = getMarginDegrees().getProjection().getVisibleRegion().farRight;
        // Returns false only when all four coordinates are exactly 0; any nonzero coordinate
        // counts as a visible area.
        return nearLeft.latitude != 0 || nearLeft.longitude != 0 || farRight.latitude != 0 || farRight.longitude != 0;
    }
    
    /**
     * farLeft and nearRight are the top-left and bottom-right corners of the visible region.
     */
    @Override
    public Pair<LatLng, LatLng> getBounds()
    {
        return new Pair<>(getMarginDegrees().getProjection().getVisibleRegion().farLeft,
                getMarginDegrees().getProjection().getVisibleRegion().nearRight);
    }
    
    /**
     * Truncates the camera's fractional zoom, so 13.7 reports 13. Every isVisible check in this
     * class receives this value.
     */
    @Override
    public int getZoom()
    {
        return (int) getMarginDegrees().getCameraPosition().zoom;
    }
    
    /**
     * Unconditionally true.
     */
    @Override
    public boolean isLoaded()
    {
        return true;
    }
    
    /**
     * GoogleMap.setPadding takes left, top, right, bottom in that order. Map padding shifts the
     * camera center and the map's own controls.
     */
    @Override
    protected void applyPadding()
    {
        getMarginDegrees().setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
    
    /**
     * Uses the same top-left and bottom-right corners as getBounds, wrapped in the overlay Bounds
     * type.
     */
    @Override
    public Bounds getViewport()
    {
        VisibleRegion region = getMarginDegrees().getProjection().getVisibleRegion();
        return new Bounds(region.farLeft, region.nearRight);
    }
    
    @Override
    public float getDefaultZoom()
    {
        return defaultZoom;
    }
    
    @Override
    public float getMaxZoom()
    {
        return maxZoom;
    }
    
    /**
     * Removes every map object first and then clears the five maps, so no tracked object is left
     * on the map. iconCache and selectedMarker are not reset.
     */
    @Override
    protected void onItemsCleared()
    {
        // Wyczyść wszystkie dane
        for (Marker marker : markers.values())
            marker.remove();
        for (Circle circle : circles.values())
            circle.remove();
        for (Polyline polyline : polylines.values())
            polyline.remove();
        for (Polygon polygon : polygons.values())
            polygon.remove();
        for (Circle circle : circleAreas.values())
            circle.remove();
        
        // Czyść
        markers.clear();
        circles.clear();
        polylines.clear();
        polygons.clear();
        circleAreas.clear();
    }
    
    // Zdarzenia mapy ---------------------------------------------------------------------------------------------

    @Override
    public void onMapClick(LatLng geoPoint)
    {
        // Brak listenera
        if (eventListener == null)
            return;
        
        // The plain click is always forwarded first. After that, one selectable polyline near the
        // point and one selectable polygon containing it can each be reported, so a single tap can
        // trigger up to three callbacks.
        eventListener.onMapClick(geoPoint);
        // Bliskość do linii
        for (ShapeOverlay key: polylines.keySet())
        {
            // The tolerance passed to isNearPolygon is getMetersPerPixel() at the current zoom.
            // HashMap order decides which of several nearby lines is reported, and only the first
            // match is.
            if (key.isSelectable() && GeoPolygon.isNearPolygon(geoPoint, key.getPoints(), false, getMetersPerPixel()))
            {
                eventListener.onPolygonClick(key);
                break;
            }
        }
        
        // Bliskość wobec strefy
        for (PolygonOverlay key : polygons.keySet())
        {
            // Only one containing polygon is reported. When polygons overlap, HashMap iteration
            // order picks the one reported.
            if (key.isSelectable() && GeoPolygon.containsPoint(geoPoint, key.getPoints(), false))
            {
                eventListener.onPathClick(key);
                break;
            }
        }
    }
    
    /**
     * Mirrors onMapClick. Overlay hits from a long press are still reported through onPolygonClick
     * and onPathClick.
     */
    @Override
    public void onMapLongClick(final LatLng geoPoint)
    {
        // Brak listenera
        if (eventListener == null)
            return;
        
        // The long click is forwarded before the overlay checks, just as onMapClick forwards the
        // click first.
        eventListener.onMapLongClick(geoPoint);
        // Bliskość do linii
        for (ShapeOverlay key: polylines.keySet())
        {
            if (key.isSelectable() && GeoPolygon.isNearPolygon(geoPoint, key.getPoints(), false, getMetersPerPixel()))
            {
                eventListener.onPolygonClick(key);
                break;
            }
        }

        // Bliskość wobec strefy
        for (PolygonOverlay key : polygons.keySet())
        {
            if (key.isSelectable() && GeoPolygon.containsPoint(geoPoint, key.getPoints(), false))
            {
                eventListener.onPathClick(key);
                break;
            }
        }
    }
    
    /**
     * Always returns true, which tells GoogleMap the event was consumed. Its default handling of a
     * marker tap, showing the info window and centering the camera, therefore never runs.
     */
    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // Brak listenera
        if (eventListener == null)
            return true;
        
        // Collects every selectable item whose marker sits at exactly the tapped marker's
        // position, so stacked markers are resolved below by z-index rather than by which one the
        // map hit.
        ArrayList<MapItem> markerList = new ArrayList<>();
        for (Map.Entry<MapItem, Marker> entry : markers.entrySet())
        {
            // Nie jesteś wybieralny
            if (!entry.getKey().isSelectable())
                continue;
            
            // Uses LatLng.equals, so only identical coordinates match; markers a tiny distance
            // apart are not grouped.
            if (entry.getValue().getPosition().equals(marker.getPosition()))
                markerList.add(entry.getKey());
        }
        
        // Brak znalezionych
        if (markerList.size() <= 0)
            return true;
        
        // Sortuj po warstwie
        Collections.sort(markerList, new Comparator<MapItem>()
        {
            @Override
            public int compare(MapItem lhs, MapItem rhs)
            {
                // Sorts in ascending z-index order. Items with z-index 1, 3 and 2 sort to 1, 2, 3,
                // and the last one, z-index 3, is reported.
                return lhs.getZIndex() > rhs.getZIndex() ? 1 : (lhs.getZIndex() < rhs.getZIndex() ? -1 : 0);
            }
        });
        
        // Wybierz ostatni
        MapItem top = markerList.get(markerList.size() - 1);
        // Only the item with the highest z-index is reported. Among equal z-indexes, the last one
        // in HashMap iteration order after the stable sort wins.
        eventListener.onMarkerClick(top);
        return true;
    }
    
    /**
     * Handles request code 1 only, and looks only at the first grant result; other request codes
     * are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty result array, which can happen when the request is interrupted,
                // disables the button.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    getMarginDegrees().getUiSettings().setMyLocationButtonEnabled(true);
                }
                else // Brak uprawnień
                {
                    getMarginDegrees().getUiSettings().setMyLocationButtonEnabled(false);
                }
            }
        }
    }
    
    // KONIEC Zdarzenia mapy --------------------------------------------------------------------------------------

    @Override
    public void redraw()
    {
        // Ponownie pokazuj info marker
        for (Map.Entry<MapItem, Marker> item : markers.entrySet())
        {
            // Nie zaznaczony
            if (!item.getKey().isSelected())
                continue;
            
            // W widoku
            if (item.getKey().isInBounds(getBoundsWithMargin(0)))
                item.getValue().showInfoWindow();

            // Koniec
            break;
        }
    }

    /**
     * Unconditionally false.
     */
    @Override
    public boolean isReady()
    {
        return false;
    }

    /**
     * Casts the base class map view to GoogleMap; nearly every map call in this class goes through
     * it.
     */
    public GoogleMap getMarginDegrees()
    {
        return (GoogleMap)super.getMapView();
    }

    /**
     * Returns the device location as a LatLng only when the my-location layer is enabled and a fix
     * is available, and null otherwise.
     */
    public LatLng refreshVisibleItems()
    {
        if (getMarginDegrees().isMyLocationEnabled() && getMarginDegrees().getMyLocation() != null)
            return new LatLng(getMarginDegrees().getMyLocation().getLatitude(), getMarginDegrees().getMyLocation().getLongitude());

        return null; 
    }

    /**
     * @return lista MapItem'ów aktualnie umieszczonych na mapie
     */
    public ArrayList<MapItem> getMarkers()
    {
        // Returns a new list, so changing it does not affect which items the controller tracks.
        return new ArrayList<MapItem>(markers.keySet());
    }

    /**
     * Scales the zoom-20 table entry by 2 to the power of (20 minus the truncated zoom), then
     * divides by 1000. At zoom 15 that is 1128.49722 × 32 / 1000 ≈ 36.11, and at zoom 20 it is
     * about 1.128.
     */
    public float getMetersPerPixel()
    {
        // Pobierz bieżącą skalę
        int zoomLevel = (int) (20 - getZoom());
        // Above zoom 20 the exponent is negative, so the factor drops below 1; at zoom 21 it is
        // 0.5.
        float zoomScale = (float) Math.pow(2, zoomLevel);

        // Zwróć skalę
        return zoomResolutions.get(20) * zoomScale / 1000;
    }

    // Padding for bounds: 10% of the smaller view dimension
    public int getPaddingSize()
    {
        // Requires the fragment to have a view. boundsPadding checks this, but direct callers must
        // check it themselves. A 600x900 view gives 60.
        return (int) (0.10d * Math.min(fragment.getView().getWidth(), fragment.getView().getHeight()));
    }
}
