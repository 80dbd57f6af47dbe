/*
 * Loads KML text into a map layer and answers whether a location lies inside any polygon of that
 * layer. polygonsInContainers and polygonsInContainer call each other to walk nested containers
 * and collect every polygon geometry. layerContainsLocation feeds that list to anyPolygonContains,
 * which tests each polygon together with its holes.
 */
package pl.cysavo.pda.android.shared.helpers;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlPlacemark;
import com.google.maps.android.data.kml.KmlPolygon;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import pl.cysavo.pda.android.shared.AppResources.StringRes;

public class KmlUtils {

    /**
     * Returns the layer already added to the map, or null after showing a toast if encoding,
     * parsing or adding fails.
     */
    public static KmlLayer loadKmlLayer(Context context, GoogleMap map, String content) {
        KmlLayer layer = null;
        try {
            // Both branches encode as UTF-8; the StandardCharsets constant is used only where the
            // API level provides it.
            byte [] bytes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ?
                                content.getBytes(StandardCharsets.UTF_8): content.getBytes(Charset.forName("UTF-8"));
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            layer = new KmlLayer(map, inputStream, context);
            layer.addLayerToMap();
        } catch (Exception ex) {
            Toast.makeText(context, StringRes.kml_parsing_failed, Toast.LENGTH_LONG).show();
            layer = null;
        }
        return layer;
    }

    /**
     * A null input gives an empty list, never null.
     */
    public static List<KmlPolygon> polygonsInContainers(Iterable<KmlContainer> containers) {
        List<KmlPolygon> result = new ArrayList<>();
        if (null != containers) {
            for (KmlContainer container : containers) {
                result.addAll(polygonsInContainer(container));
            }
        }
        return result;
    }

    public static List<KmlPolygon> polygonsInContainer(KmlContainer container) {
        List<KmlPolygon> result = new ArrayList<>();
        if (null != container) {
            Iterable<KmlPlacemark> placemarks = container.getPlacemarks();
            if (null != placemarks) {
                for (KmlPlacemark placemark : placemarks) {
                    if (placemark.getGeometry() instanceof KmlPolygon)
                        result.add((KmlPolygon)placemark.getGeometry());
                }
            }

            // Recursing into child containers collects polygons at any depth.
            if (container.hasContainers())
                result.addAll(polygonsInContainers(container.getContainers()));
        }

        return result;
    }

    public static boolean layerContainsLocation(KmlLayer layer, LatLng location) {
        // Only placemarks reached through the layer's containers are examined.
        List<KmlPolygon> allPolygons = polygonsInContainers(layer.getContainers());
        return anyPolygonContains(allPolygons, location);
    }

    /**
     * A point is inside when it lies within the outer ring and in none of the inner rings; the
     * true flag makes PolyUtil use geodesic edges. A point in a hole therefore gives false, as
     * does a null polygon or location.
     */
    public static boolean polygonContainsLocation(KmlPolygon polygon, LatLng location) {
        if (null != polygon && null != location) {
            boolean result = PolyUtil.containsLocation(location, polygon.getOuterBoundaryCoordinates(), true);
            if (result) {
                List<List<LatLng>> innerBoundaries = polygon.getInnerBoundaryCoordinates();
                if (null != innerBoundaries) {
                    for (List<LatLng> innerBoundary : innerBoundaries) {
                        if (PolyUtil.containsLocation(location, innerBoundary, true)) {
                            result = false;
                            break;
                        }
                    }
                }
            }
            return result;
        }
        return false;
    }

    /**
     * Stops at the first polygon that contains the location; a null or empty list gives false.
     */
    public static boolean anyPolygonContains(List<KmlPolygon> polygons, LatLng location) {
        if (null != polygons && null != location) {
            for (KmlPolygon polygon : polygons) {
                if (polygonContainsLocation(polygon, location))
                    return true;
            }
        }
        return false;
    }
}
