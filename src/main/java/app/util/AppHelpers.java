package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.webservice.SoapClient;
import app.webservice.SoapClientV6;
import app.webservice.SoapClientV5;
import xmds.AppSettings;
import xmds.InstallationState;

/**
 * The app's own static helpers.
 */
public final class AppHelpers {
    /** When the network went down; null while it is up. */
    public static DateTime networkDownSince;

    private AppHelpers() {
    }

    /** The CMS client for the current address and key, of the CMS's XMDS version. */
    public static SoapClient soapClient(Context context) {
        // The address and key are read from AppSettings at each call.
        return soapClient(context, AppSettings.xmdsUrl, AppSettings.serverKey);
    }

    /** A CMS client for the given XMDS address and server key. */
    public static SoapClient soapClient(Context context, String xmdsUrl, String serverKey) {
        // 6 and above map to V6 and 5 maps to V5. 4 maps to SoapClient mode 0, and every other
        // value maps to mode 1.
        int version = InstallationState.getXmdsVersion(context, false);
        if (version >= 6) {
            return new SoapClientV6(xmdsUrl, serverKey);
        }
        if (version == 5) {
            return new SoapClientV5(xmdsUrl, serverKey);
        }
        return new SoapClient(version == 4 ? 0 : 1, xmdsUrl, serverKey);
    }

    /** True when the active network is connected. */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network counts as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The {@code <action>} elements in the element's own {@code <actions>} child. */
    public static NodeList actionsOf(Element element) {
        // Only direct children are checked, and the first actions child wins. Its action elements
        // are then found at any depth below it.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && child.getNodeName().equals("actions")) {
                return ((Element) child).getElementsByTagName("action");
            }
        }
        // A new, unattached element gives an empty list, so callers never receive null.
        return element.getOwnerDocument().createElement("actions").getChildNodes();
    }

    /** True when the point lies inside a polygon of the GeoJSON fence (outside its holes). */
    public static boolean isInGeoFence(Point point, String geoJson) throws JSONException {
        Position at = point.getPosition();
        for (Polygon polygon : polygons(GeoJSON.parse(geoJson))) {
            List<Ring> rings = polygon.getRings();
            // The first ring is the outer boundary and the rest are holes. A polygon with no rings
            // is skipped.
            if (!rings.isEmpty() && inside(at, rings.get(0))) {
                boolean inHole = false;
                for (Ring hole : rings.subList(1, rings.size())) {
                    // A point in any hole rules out this polygon only. A later polygon can still
                    // contain it.
                    inHole |= inside(at, hole);
                }
                if (!inHole) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Other geometry types, and a feature with null geometry, contribute nothing.
     */
    private static List<Polygon> polygons(GeoJSONObject object) {
        List<Polygon> polygons = new ArrayList<>();
        if (object instanceof Polygon) {
            polygons.add((Polygon) object);
        } else if (object instanceof MultiPolygon) {
            polygons.addAll(((MultiPolygon) object).getPolygons());
        } else if (object instanceof Feature) {
            polygons.addAll(polygons(((Feature) object).getGeometry()));
        } else if (object instanceof FeatureCollection) {
            for (Feature feature : ((FeatureCollection) object).getFeatures()) {
                polygons.addAll(polygons(feature));
            }
        }
        return polygons;
    }

    /** Ray casting: a ray east from the point crosses the ring's edges an odd number of times. */
    private static boolean inside(Position at, Ring ring) {
        List<Position> edge = ring.getPositions();
        boolean inside = false;
        // j trails i and starts at the last position, so the last-to-first edge is included. An
        // empty ring leaves the point outside.
        for (int i = 0, j = edge.size() - 1; i < edge.size(); j = i++) {
            Position a = edge.get(i);
            Position b = edge.get(j);
            // The first test requires different latitudes, so the division never divides by zero,
            // and a repeated closing position never counts. For example, point (1, 1) in the
            // square from 0 to 2 crosses only the edge at longitude 2, so it is inside.
            if ((a.getLatitude() > at.getLatitude()) != (b.getLatitude() > at.getLatitude())
                    && at.getLongitude() < (b.getLongitude() - a.getLongitude()) * (at.getLatitude() - a.getLatitude()) / (b.getLatitude() - a.getLatitude()) + a.getLongitude()) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** The Wi-Fi connection's details. */
    public static WifiInfo wifiInfo(Context context) {
        return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }

    /** True when the table holds this USB vendor and product id pair. */
    public static boolean hasUsbId(int[][] ids, int vendorId, int productId) {
        // Each row is read as vendor then product. An empty table gives false.
        for (int[] pair : ids) {
            if (pair[0] == vendorId && pair[1] == productId) {
                return true;
            }
        }
        return false;
    }
}
