/*
 * Shows app map items on an osmdroid MapView and answers the base map controller's show, hide,
 * draw and camera calls. Each item type is kept in a pair of maps, item to overlay and overlay to
 * item, and every show, hide and clear updates both maps and the view's overlay list together. The
 * draw methods create an overlay when none exists and restyle it otherwise, so callers can call
 * them again after an item changes. Zoom and scroll events arrive through a DelayedMapListener;
 * they update currentZoom, which the style methods use to decide visibility. Taps on markers and
 * lines are mapped back to their items and passed to the event listener.
 */
package pl.cysavo.pda.android.shared.map.osm;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.api.IMapController;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import pl.cysavo.pda.android.shared.AppResources;
import pl.cysavo.pda.android.shared.drawablecache.ResourceCache;
import pl.cysavo.pda.android.shared.helpers.DelayedActions;
import pl.cysavo.pda.android.shared.helpers.DisplayUtils;
import pl.cysavo.pda.android.shared.helpers.ImageHelper;
import pl.cysavo.pda.android.shared.images.BaseMapController;
import pl.cysavo.pda.android.shared.map.overlay.Bounds;
import pl.cysavo.pda.android.shared.map.overlay.CircleOverlay;
import pl.cysavo.pda.android.shared.map.overlay.MapItem;
import pl.cysavo.pda.android.shared.map.overlay.PolygonOverlay;
import pl.cysavo.pda.android.shared.map.overlay.ShapeOverlay;

/**
 * Works as the map controller and as the listener for map, marker and polyline events, so the
 * constructor registers this object with the view and with each overlay it creates.
 */
public class OsmMapHelper extends BaseMapController implements MapListener, Marker.OnMarkerClickListener, Polyline.OnClickListener
{
	private IMapController mapController;
	private MyLocationNewOverlay myLocationOverlay;
	/**
	 * Starts at 0 and changes only through setCurrentZoom; the style methods read it, so items
	 * styled before the first scroll or zoom event are checked against zoom 0.
	 */
	private int currentZoom;
	/**
	 * The forward map is used to look up an overlay by item, and the reverse map by overlay; every
	 * add and remove must touch both or they drift apart.
	 */
	private HashMap<MapItem, Marker> markerOverlays = new HashMap<MapItem, Marker>();
	private HashMap<Marker, MapItem> markerData = new HashMap<Marker, MapItem>();

	private HashMap<MapItem, Polygon> areaOverlays = new HashMap<MapItem, Polygon>();
	private HashMap<Polygon, MapItem> areaData = new HashMap<Polygon, MapItem>();

	private HashMap<ShapeOverlay, Polyline> polylineOverlays = new HashMap<ShapeOverlay, Polyline>();
	private HashMap<Polyline, ShapeOverlay> polylineData = new HashMap<Polyline, ShapeOverlay>();

	private HashMap<PolygonOverlay, Polygon> polygonOverlays = new HashMap<PolygonOverlay, Polygon>();
	private HashMap<Polygon, PolygonOverlay> polygonData = new HashMap<Polygon, PolygonOverlay>();

	private HashMap<CircleOverlay, Polygon> circleOverlays = new HashMap<CircleOverlay, Polygon>();
	private HashMap<Polygon, CircleOverlay> circleData = new HashMap<Polygon, CircleOverlay>();
	private HashMap<Integer, Drawable> drawableCache = new HashMap<Integer, Drawable>();
	private MapEventsOverlay tapOverlay;

	private static final String[] storagePermissions = new String[] {
			"android.permission.WRITE_EXTERNAL_STORAGE"
	};

	/**
	 * These are the base URLs that getTileUrls hands to the tile source.
	 */
	private static final String[] hdTileUrls = new String[] {
			"http://a.tileserver.example/tiles/osmhd/",
			"http://b.tileserver.example/tiles/osmhd/",
			"http://c.tileserver.example/tiles/osmhd/"
	};

	private static final String[] tileUrls = new String[] {
			"http://a.tileserver.example/tiles/osm/",
			"http://b.tileserver.example/tiles/osm/",
			"http://c.tileserver.example/tiles/osm/"
	};

	private static float minZoom2 = 10;
	/**
	 * getMaxZoom and getDefaultZoom report these values. They are separate from the 1 to 18 range
	 * that createMapView gives the tile source.
	 */
	private static float maxZoom = 15;
	private static float initialZoom = 13;
	private static float zoomThreshold = 15;

	public OsmMapHelper(Activity activity, MapEventListener eventListener, ReadyListener readyListener, boolean interactive)
	{
		// createMapView is static because it must build the view before super runs, when no
		// instance exists yet.
		super(activity, createMapView(activity), eventListener, readyListener, interactive);

		// The permission request is asynchronous, so setup continues whether or not storage access
		// is granted.
		ActivityCompat.requestPermissions(activity, storagePermissions, 0);

		mapController = getOsmMapView().getController();

		// The delayed wrapper holds back onScroll and onZoom until map movement pauses, so a pinch
		// gesture does not restyle every overlay on each frame.
		getOsmMapView().setMapListener(new DelayedMapListener(this));
		MapEventsReceiver singleTap = new MapEventsReceiver() {
			@Override
			public boolean singleTapConfirmedHelper(GeoPoint p) {
				Log.d("debug", "Single tap helper");
				// Returning false leaves the tap unconsumed, so other overlays still get it.
				return false;
			}

			@Override
			public boolean longPressHelper(GeoPoint p) {
				Log.d("debug", "LongPressHelper");
				// Long press converts the point by dividing by 1E6, so it assumes getLatitudeE6() and getLongitudeE6()
				// return latitude and longitude scaled to integer microdegrees; a point at 52.2297
				// degrees arrives as 52229700.
				OsmMapHelper.this.eventListener.onMapLongClick(new LatLng(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6));
				return false;
			}
		};

		// This overlay is kept in a field so onItemsCleared can put it back after it clears the
		// overlay list.
		tapOverlay = new MapEventsOverlay(singleTap);

		getOsmMapView().getOverlays().add(tapOverlay);
		getOsmMapView().invalidate();
	}

	/**
	 * Copies each LatLng into a new GeoPoint in the same order; an empty input gives an empty
	 * list.
	 */
	private List<GeoPoint> toGeoPoints(ArrayList<LatLng> points)
	{
		ArrayList<GeoPoint> result = new ArrayList<GeoPoint>();
		for (LatLng point : points) {
			result.add(new GeoPoint(point.latitude, point.longitude));
		}
		return result;
	}

	private BoundingBox toBoundingBox(Pair<LatLng, LatLng> bounds)
	{
		// BoundingBox takes north, east, south, west. For a pair ((54.0, 14.0), (49.0, 24.0)) that
		// gives north 54.0, east 24.0, south 49.0, west 14.0.
		BoundingBox b = new BoundingBox(bounds.first.latitude, bounds.second.longitude, bounds.second.latitude, bounds.first.longitude);
		return b;
	}

	private BoundingBox toBoundingBox(LatLngBounds bounds)
	{
		// The northeast corner supplies north and east, and the southwest corner supplies south
		// and west, in BoundingBox's north, east, south, west order.
		BoundingBox b = new BoundingBox(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude);
		return b;
	}

	/**
	 * Uses the application context for the tile receiver and the given context for network checks
	 * and display metrics.
	 */
	private static MapView createMapView(Context context)
	{
		Context ctx = context.getApplicationContext();

		SimpleRegisterReceiver tileProvider = new SimpleRegisterReceiver(ctx);
		ITileSource source = new XYTileSource("Acme_online", 1, 18, getTileSize(context), ".png", getTileUrls(context));

		TileWriter tileWriter = new TileWriter();
		MapTileFilesystemProvider tileLoader = new MapTileFilesystemProvider(tileProvider, source);
		NetworkAvailabliltyCheck tileDownloader = new NetworkAvailabliltyCheck(context);


		MapTileDownloader onlineTileLoader = new MapTileDownloader(source, tileWriter, tileDownloader);
		// The provider array tries its modules in order: first the filesystem cache, then a
		// download, which the TileWriter saves for later use.
		MapTileProviderArray tileProviderBase = new MapTileProviderArray(source, tileProvider, new MapTileModuleProviderBase[]{ tileLoader , onlineTileLoader });

		MapView result = new MapView(context, tileProviderBase);
		result.setTileSource(source);
		result.setMultiTouchControls(true);
		result.setBuiltInZoomControls(false);
		result.requestDisallowInterceptTouchEvent(true);

		// Tiles are scaled to DPI only on high-density screens whose diagonal is 7 inches or less.
		boolean isTile512 = DisplayUtils.isHighDensity(context) && DisplayUtils.getScreenDiagonalInches(context) <= 7.0;
		result.setTilesScaledToDpi(isTile512);

		float offset = 0.5f;
		// The 512-pixel tile size is scaled by screen density and then halved. At density 2.0 this
		// gives 512 * 2.0 * 0.5 = 512, and at density 3.0 it gives 768. TileSystem.setTileSize is
		// a static call, so the value is global rather than tied to this view.
		int tileSizePixels = (int)(source.getTileSizePixels() * context.getResources().getDisplayMetrics().density * offset);
		TileSystem.setTileSize(tileSizePixels);
		return result;
	}

	private void setCurrentZoom(int zoom)
	{
		// The listener is called before the field is updated, so it gets the old zoom as the first
		// argument.
		if (zoomListener != null) {
			zoomListener.onZoomChanged(currentZoom, zoom);
		}
		currentZoom = zoom;
	}

	@Override
	public Object getMapView()
	{
		return getOsmMapView();
	}

	@Override
	protected void onZoomChange(int fromZoom, int toZoom)
	{
		// Hidden items keep their overlays; they are only turned off. Markers use setEnabled, and
		// the other overlay types use setVisible.
		boolean tabletLayout = isTabletLayout();
		for (Map.Entry<MapItem, Marker> o : markerOverlays.entrySet()) {
			Marker marker = o.getValue();
			MapItem item = o.getKey();
			marker.setEnabled(item.isVisible(tabletLayout, toZoom));
		}

		for (Map.Entry<ShapeOverlay, Polyline> o : polylineOverlays.entrySet()) {
			Polyline line = o.getValue();
			ShapeOverlay shape = o.getKey();
			line.setVisible(shape.isVisible(tabletLayout, toZoom));
		}

		for (Map.Entry<PolygonOverlay, Polygon> o : polygonOverlays.entrySet()) {
			Polygon polygon = o.getValue();
			PolygonOverlay item = o.getKey();
			polygon.setVisible(item.isVisible(tabletLayout, toZoom));
		}

		for (Map.Entry<CircleOverlay, Polygon> o : circleOverlays.entrySet()) {
			Polygon polygon = o.getValue();
			CircleOverlay item = o.getKey();
			polygon.setVisible(item.isVisible(tabletLayout, toZoom));
		}

		for (Map.Entry<MapItem, Polygon> o : areaOverlays.entrySet()) {
			Polygon polygon = o.getValue();
			MapItem item = o.getKey();
			polygon.setVisible(item.isVisible(tabletLayout, toZoom));
		}
		redraw();
	}

	@Override
	public void moveCamera(LatLng point, float zoom)
	{
		// The zoom is cut to an integer, so 13.7 becomes 13. Zoom is set at once and only the
		// center is moved.
		mapController.setZoom((int) zoom);
		mapController.setCenter(toGeoPoint(point));
	}

	@Override
	public void animateCameraWithCallback(LatLng point, float zoom, int delayTime, final ControllerCallback callback)
	{
		mapController.setZoom((int) zoom);
		// Only the pan is animated. The callback fires after delayTime whatever the state of the
		// animation.
		mapController.animateTo(toGeoPoint(point));
		if (callback != null) {
			DelayedActions.runDelayed(new DelayedActions.VoidCallback() {
				@Override
				public void call() {
					callback.onControllerReady(OsmMapHelper.this);
				}
			}, delayTime);
		}
	}

	@Override
	public void zoomToMarkers(Collection<ShapeOverlay> items, int delayTime,
			final ControllerCallback callback)
	{
		// The false flag jumps to the box without animation. animateToPoints passes true instead.
		getOsmMapView().zoomToBoundingBox(toBoundingBox(boundsOf(items)), false);
		if (callback != null) {
			DelayedActions.runDelayed(new DelayedActions.VoidCallback() {
				@Override
				public void call() {
					callback.onControllerReady(OsmMapHelper.this);
				}
			}, delayTime);
		}
	}

	private GeoPoint toGeoPoint(LatLng latLng)
	{
		return new GeoPoint(latLng.latitude, latLng.longitude);
	}

	@Override
	public void takeSnapshot(SnapshotCallback callback)
	{
		// The bitmap is taken from the view as drawn now, and the callback runs before this method
		// returns.
		callback.onSnapshot(ImageHelper.getBitmapFromView(getOsmMapView()));
	}

	@Override
	public LatLng getCenter()
	{
		return new LatLng(getOsmMapView().getMapCenter().getLatitude(), getOsmMapView().getMapCenter().getLongitude());
	}

	private static String[] getTileUrls(Context context)
	{
		// This is paired with the 512-pixel tile size from getTileSize.
		return hdTileUrls;
	}

	private static int getTileSize(Context context)
	{
		return 512;
	}

	public MapView getOsmMapView()
	{
		// The base class holds the view that createMapView built, so the cast always gets a
		// MapView.
		return (MapView) super.getMapView();
	}

	@Override
	protected void hideCircle(CircleOverlay item, boolean redraw)
	{
		// Does nothing when the circle has no overlay, so hiding twice is harmless.
		Polygon circle = circleOverlays.get(item);
		if (circle != null) {
			getOsmMapView().getOverlays().remove(circle);
			circleOverlays.remove(item);
			circleData.remove(circle);
			if (redraw) {
				redraw();
			}
		}
	}

	@Override
	protected void showCircle(CircleOverlay item, boolean isTabletLayout, boolean redraw)
	{
		// Unlike drawCircle, this does not check for an existing overlay; callers go through
		// drawCircle when the circle may already be shown.
		Polygon circle = new Polygon();
		styleCircle(circle, item, isTabletLayout);
		circleOverlays.put(item, circle);
		circleData.put(circle, item);

		getOsmMapView().getOverlays().add(circle);

		if (redraw) {
			redraw();
		}
	}

	private void styleCircle(Polygon circle, CircleOverlay item, boolean tabletLayout)
	{
		circle.setFillColor(item.getFillColor(activity));
		if (item.useStroke()) {
			circle.setStrokeColor(item.getStrokeColor(activity));
			circle.setStrokeWidth(item.getStrokeWidth(activity));
		} else {
			// A stroke colour and width of 0 remove the outline when the item asks for no stroke.
			circle.setStrokeColor(0);
			circle.setStrokeWidth(0.0f);
		}
		circle.setPoints(circlePoints(item));
		circle.setVisible(item.isVisible(tabletLayout, currentZoom));
	}

	private ArrayList<GeoPoint> circlePoints(CircleOverlay item)
	{
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		// Builds a 360-vertex ring, one vertex per degree of bearing, each getRange() metres from
		// the center by GeoPoint.destinationPoint.
		for (float angle = 0 ; angle < 360 ; angle += 1) {
			points.add(new GeoPoint(item.getCenterPoint().latitude, item.getCenterPoint().longitude).destinationPoint(item.getRange(), angle));
		}
		return points;
	}

	@Override
	protected void hideMarker(MapItem item, boolean redraw)
	{
		Marker marker = markerOverlays.get(item);
		if (marker != null) {
			// The click listener is detached before removal so the dropped marker cannot report
			// clicks.
			marker.setOnMarkerClickListener(null);
			getOsmMapView().getOverlays().remove(marker);
			if (marker.isInfoWindowShown()) {
				marker.closeInfoWindow();
			}

			// An item's area circle is removed together with its marker.
			if (areaOverlays.containsKey(item)) {
				Polygon polygon = areaOverlays.get(item);
				getOsmMapView().getOverlays().remove(polygon);
				areaData.remove(polygon);
			}

			markerOverlays.remove(item);
			markerData.remove(marker);
			areaOverlays.remove(item);
			if (redraw) {
				redraw();
			}
		}
	}

	@Override
	protected void showMarker(MapItem item, boolean isTabletLayout, boolean redraw)
	{
		Marker marker = new Marker(getOsmMapView());
		styleMarker(marker, item, isTabletLayout);
		marker.setOnMarkerClickListener(this);
		markerOverlays.put(item, marker);
		markerData.put(marker, item);

		getOsmMapView().getOverlays().add(marker);

		if (item.isSelected()) {
			marker.showInfoWindow();
		}

		if (redraw) {
            redraw();
		}
	}

	private void styleMarker(Marker marker, MapItem item, boolean tabletLayout)
	{
		marker.setPosition(toGeoPoint(item.getPosition()));
		// Centring the anchor puts the middle of the icon on the position.
		marker.setAnchor(0.5f, 0.5f);
		Drawable b;
		// A marker that is out of range for the current zoom gets a transparent icon instead of
		// being removed, so it stays in the maps.
		if (item.isVisible(tabletLayout, currentZoom)) {
			b = ResourceCache.getBitmapDrawable(activity, item.getMapImage(activity));
		} else {
			b = ResourceCache.getDrawable(activity, AppResources.Drawable2.transparent_point);
		}
		marker.setIcon(b);
		marker.setSnippet(null);
		marker.setTitle(item.getName());
	}

	@Override
	protected void hidePath(PolygonOverlay polygon, boolean redraw)
	{
		Polygon p = polygonOverlays.get(polygon);
		if (p != null) {
			getOsmMapView().getOverlays().remove(p);
			polygonOverlays.remove(polygon);
			polygonData.remove(p);
			if (redraw) {
				redraw();
			}
		}
	}

	@Override
	protected void showPath(PolygonOverlay polygon, boolean tabletLayout, boolean redraw)
	{
		Polygon p = new Polygon();
		stylePolygon(p, polygon, tabletLayout, polygon.useStroke());
		polygonOverlays.put(polygon, p);
		polygonData.put(p, polygon);
		getOsmMapView().getOverlays().add(p);
		if (redraw) {
			redraw();
		}
	}

	private void stylePolygon(Polygon polygon, PolygonOverlay item, boolean tabletLayout, boolean showStroke)
	{
		polygon.setFillColor(item.getFillColor(activity));

		if (showStroke) {
			polygon.setStrokeColor(item.getStrokeColor(activity));
			polygon.setStrokeWidth(item.getWidth(activity));

		} else {
			polygon.setStrokeColor(0);
			polygon.setStrokeWidth(0.0f);
		}
		// The drawn shape is the bounding rectangle of the item's points, from
		// Polygon.pointsAsRect, not the outline of the points.
		BoundingBox bounds = toBoundingBox(computeBounds((List) item.getPoints()));
		polygon.setPoints((List) Polygon.pointsAsRect(bounds));
		polygon.setVisible(item.isVisible(tabletLayout, currentZoom));
	}

	@Override
	protected void hidePolygon(ShapeOverlay shape, boolean redraw)
	{
		Polyline l = polylineOverlays.get(shape);
		if (l != null) {
			l.setOnClickListener(null);
			getOsmMapView().getOverlays().remove(l);
			polylineOverlays.remove(shape);
			polylineData.remove(l);
			if (redraw) {
				redraw();
			}
		}
	}

	@Override
	protected void showPolygon(ShapeOverlay shape, boolean tabletLayout, boolean redraw)
	{
		// A ShapeOverlay is drawn as an open Polyline that reports clicks to onClick.
		Polyline l = new Polyline();
		stylePolyline(l, shape, tabletLayout);
		l.setOnClickListener(this);
		polylineOverlays.put(shape, l);
		polylineData.put(l, shape);
		getOsmMapView().getOverlays().add(l);
		if (redraw) {
			redraw();
		}
	}

	private void stylePolyline(Polyline line, ShapeOverlay shape, boolean tabletLayout)
	{
		line.setColor(shape.getStrokeColor(activity));

		line.setPoints(toGeoPoints(shape.getPoints()));
		line.setWidth(shape.getWidth(activity));

		line.setVisible(shape.isVisible(tabletLayout, currentZoom));
	}

	@Override
	public void setInteractive(boolean enabled)
	{
		if (enabled) {
			// The my-location overlay is created only once, so enabling again does nothing. The
			// same bitmap serves as both the person icon and the direction arrow.
			if (myLocationOverlay == null) {
				this.myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(activity), getOsmMapView());
				myLocationOverlay.setDirectionArrow(BitmapFactory.decodeResource(activity.getResources(), AppResources.Drawable2.google_maps_my_location), BitmapFactory.decodeResource(activity.getResources(), AppResources.Drawable2.google_maps_my_location));
				myLocationOverlay.enableMyLocation();
				getOsmMapView().getOverlays().add(myLocationOverlay);
			}
		} else {
			if (myLocationOverlay != null) {
				// Location updates and following are stopped before the overlay is dropped, and
				// the field is set to null so a later enable builds a new one.
				myLocationOverlay.disableMyLocation();
				myLocationOverlay.disableFollowLocation();
				getOsmMapView().getOverlays().remove(myLocationOverlay);
				myLocationOverlay = null;
			}
		}
	}

	@Override
	public void animateToPoints(LatLng[] markerList, int delayTime, final ControllerCallback callback)
	{
		// The array is copied into a list for computeBounds, and the zoom to those bounds is
		// animated.
		getOsmMapView().zoomToBoundingBox(toBoundingBox(computeBounds((List) new ArrayList<LatLng>(Arrays.asList(markerList)))), true);
		if (callback != null) {
			DelayedActions.runDelayed(new DelayedActions.VoidCallback() {
				@Override
				public void call() {
					callback.onControllerReady(OsmMapHelper.this);
				}
			}, delayTime);
		}
	}

	@Override
	public boolean onScroll(ScrollEvent event)
	{
		// Scrolling does not change the zoom level, but the zoom is read again from the view and
		// the ready callback is called after each settled move.
		setCurrentZoom(getZoom());
		if (readyCallback != null) {
			readyCallback.onReady();
		}
		return false;
	}

	@Override
	public boolean onZoom(ZoomEvent event)
	{
		boolean tabletLayout = isTabletLayout();
		// Area circles are rebuilt on zoom because their radius has a floor from getPixelScale.
		for (Map.Entry<MapItem, Polygon> o : areaOverlays.entrySet()) {
			drawMarker(o.getKey(), tabletLayout, false);
		}
		redraw();

		// The library's zoom level is cut to an integer here as well.
		setCurrentZoom((int) event.getZoomLevel());
		if (readyCallback != null) {
			readyCallback.onReady();
		}
		return false;
	}

	@Override
	public boolean onMarkerClick(Marker marker, MapView mapView)
	{
		if (eventListener != null) {
			// The marker is found by identity in a linear scan of markerOverlays. Returning true
			// consumes the click, so the library's own marker handling does not run.
			for (Map.Entry<MapItem, Marker> o : markerOverlays.entrySet()) {
				if (o.getValue() == marker) {
					eventListener.onMarkerClick(o.getKey());
				}
			}
		}

		return true;
	}

	@Override
	protected boolean isCircleVisible(CircleOverlay item)
	{
		// This means an overlay exists, not that it is on screen at the current zoom; zoom-hidden
		// overlays still count.
		boolean c = circleOverlays.containsKey(item);
		return c;
	}

	@Override
	protected boolean isPathVisible(PolygonOverlay item)
	{
		boolean contains = polygonOverlays.containsKey(item);
		return contains;
	}

	@Override
	protected boolean isPolygonVisible(ShapeOverlay item)
	{
		boolean contains = polylineOverlays.containsKey(item);
		return contains;
	}

	@Override
	protected void drawCircle(CircleOverlay c, boolean isTabletLayout, boolean redraw)
	{
		Polygon circle = circleOverlays.get(c);
		if (circle == null) {
			// redraw is passed as false here so the view is redrawn at most once, at the end of
			// this method.
			showCircle(c, isTabletLayout, false);
		} else {
			styleCircle(circle, c, isTabletLayout);
		}
		if (redraw) {
			redraw();
		}
	}

	@Override
	protected void drawMarker(MapItem item, boolean isTabletLayout, boolean redraw)
	{
		Marker marker = markerOverlays.get(item);
		if (marker == null) {
			// Items with no position get no marker; a warning is logged instead.
			if (item.getPosition() != null) {
				showMarker(item, isTabletLayout, false);
			} else {
				Log.w("OsmMapHelper", "Trying to updateInner object WITHOUT position");
			}
		} else {
			styleMarker(marker, item, isTabletLayout);
			if (item.isSelected()) {
				marker.showInfoWindow();
			} else {
				if (marker.isInfoWindowShown()) {
					marker.closeInfoWindow();
				}
			}
		}

		Polygon polygon = areaOverlays.get(item);
		if (polygon != null) {
			// A range of 0 or less removes an existing area circle. A positive range moves its
			// vertices to follow the item's current position.
			if (item.getAdditionalAreaRange() > 0) {
				polygon.setPoints(areaCirclePoints(item));
			} else {
				getOsmMapView().getOverlays().remove(areaOverlays.get(item));
				areaOverlays.remove(item);
				areaData.remove(polygon);
			}
		} else {
			// addAreaCircle checks position and range itself, so this is safe for items that need
			// no circle.
			addAreaCircle(item);
		}

		if (redraw) {
			redraw();
		}
	}

	private void addAreaCircle(MapItem item)
	{
		if (item.getPosition() != null && item.getAdditionalAreaRange() > 0) {
			// Uses the map-view constructor of Polygon, unlike the other shapes here.
			Polygon circle = new Polygon(getOsmMapView());
			styleAreaCircle(circle, item);
			getOsmMapView().getOverlays().add(circle);
			areaOverlays.put(item, circle);
			areaData.put(circle, item);
		}
	}

	private void styleAreaCircle(Polygon circle, MapItem item)
	{
		circle.setPoints(areaCirclePoints(item));
		// The fill and outline use the same colour from getAreaColor.
		circle.setFillColor(getAreaColor(item));
		circle.setStrokeWidth(1.0f);
		circle.setStrokeColor(getAreaColor(item));
	}

	private ArrayList<GeoPoint> areaCirclePoints(MapItem item)
	{
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		for (float angle = 0 ; angle < 360 ; angle += 1) {
			// The radius is the larger of the item's range and getPixelScale(). For a range of 20
			// and a pixel scale of 35, the ring is drawn 35 metres out.
			GeoPoint geoPoint = new GeoPoint(item.getPosition().latitude, item.getPosition().longitude).destinationPoint(Math.max(item.getAdditionalAreaRange(), getPixelScale()), angle);
			points.add(geoPoint);
		}
		return points;
	}

	@Override
	protected void drawPath(PolygonOverlay polygon, boolean tabletLayout, boolean redraw)
	{
		Polygon p = polygonOverlays.get(polygon);
		if (p == null) {
			showPath(polygon, tabletLayout, false);
		} else {
			stylePolygon(p, polygon, tabletLayout, polygon.useStroke());
		}
		if (redraw) {
			redraw();
		}
	}

	@Override
	public void drawPolygon(ShapeOverlay shape, boolean tabletLayout, boolean redraw)
	{
		Polyline line = polylineOverlays.get(shape);
		if (line == null) {
			// A new line is styled and registered by showPolygon, and an existing one is only
			// restyled, so its click listener stays in place.
			showPolygon(shape, tabletLayout, false);
		} else {
			stylePolyline(line, shape, tabletLayout);
		}
		if (redraw) {
			redraw();
		}
	}

	@Override
	protected boolean isMarkerVisible(MapItem item)
	{
        return markerOverlays.containsKey(item);
	}

	@Override
	public boolean isLoaded()
	{
		return false;
	}

	@Override
	public boolean hasVisibleArea()
	{
		// The map has a visible area once getScreenRect(null) reports a rectangle with positive height.
		return getOsmMapView().getScreenRect((Rect) null).height() > 0;
	}

	@Override
	protected void applyPadding() {

    }

	@Override
	public Pair<LatLng, LatLng> getBounds()
	{
        BoundingBox bounds = getOsmMapView().getBoundingBox();
		// The returned pair is built from getLatNorth()/getLonWest() for the first point and getLatSouth()/getLonEast() for the second;
		// toBoundingBox(Pair) reads them back in the matching order, so changing one side means
		// changing the other.
		return new Pair<LatLng, LatLng>(new LatLng(bounds.getLatNorth(), bounds.getLonWest()), new LatLng(bounds.getLatSouth(), bounds.getLonEast()));
	}

	@Override
	public Bounds getViewport()
	{
		return new Bounds(
				new LatLng(getOsmMapView().getBoundingBox().getLatNorth(), getOsmMapView().getBoundingBox().getLonWest()),
				new LatLng(getOsmMapView().getBoundingBox().getLatSouth(), getOsmMapView().getBoundingBox().getLonEast())
		);
	}

	@Override
	public float getDefaultZoom()
	{
		return initialZoom;
	}

	@Override
	public float getMaxZoom()
	{
		return maxZoom;
	}

	@Override
	public int getZoom()
	{
        return getOsmMapView().getZoomLevel();
	}

    /**
     * Remove all overlays when items cleared
     */
    @Override
    protected void onItemsCleared()
    {
        // Listeners are detached and info windows closed before the lists are cleared, so the
        // dropped markers do not call back.
        for (Marker marker : markerOverlays.values()) {
            marker.setOnMarkerClickListener(null);
            marker.setOnMarkerDragListener(null);
            if (marker.isInfoWindowShown()) {
                marker.closeInfoWindow();
            }
        }
        for (Polyline line : polylineOverlays.values()) {
            line.setOnClickListener(null);
        }

        // Clearing every overlay also drops the tap overlay added in the constructor; the tap
        // overlay and the my-location overlay are put back.
        getOsmMapView().removeAllViews();
        getOsmMapView().getOverlays().clear();

        if (tapOverlay != null) {
            getOsmMapView().getOverlays().add(tapOverlay);
        }
        if (myLocationOverlay != null) {
            getOsmMapView().getOverlays().add(myLocationOverlay);
        }

        // All five map pairs are emptied to match the now-empty overlay list, so the isVisible
        // checks report false afterwards.
        markerOverlays.clear();
        markerData.clear();

        areaOverlays.clear();
        areaData.clear();

        polylineOverlays.clear();
        polylineData.clear();

        polygonOverlays.clear();
        polygonData.clear();

        circleOverlays.clear();
        circleData.clear();
    }

	@Override
	public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos)
	{
		if (eventListener != null) {
			// Uses the same identity lookup as onMarkerClick, and returns true to consume the
			// click.
			for (Map.Entry<ShapeOverlay, Polyline> o : polylineOverlays.entrySet()) {
				if (o.getValue() == polyline) {
					eventListener.onPolygonClick(o.getKey());
				}
			}
		}
		return true;
	}

	@Override
	public void redraw()
	{
		// invalidate only schedules a redraw, so several overlay changes are drawn in one pass.
		getOsmMapView().invalidate();
	}

	@Override
	public boolean isReady()
	{
		return true;
	}

}
