/*
 * Exercises AircraftMapView on a plain activity: phone fixes through the shadow LocationManager,
 * listener calls and one-time centring, offline city state, the GPS-to-map coordinate offset, car
 * markers with a track, and path points drawn on screen or added in map coordinates. setUp creates
 * the map with location permission granted. It installs a listener that counts first fixes and
 * records every update as "valid address". Each test calls attach before it expects location or
 * drawing to work. Distances are compared in metres because exact equality does not survive
 * coordinate conversion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.FrameLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AircraftMapViewTest {
    private Activity activity;
    private FrameLayout root;
    private final AircraftMapView map = new AircraftMapView();
    private final List<String> heard = new ArrayList<>();
    /**
     * Counted by the listener, so a test can show onFirstLocation runs once.
     */
    private int firstFixes = 0;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.create(activity, null);
        map.mapListener = new MapCallbacks.MapListener() {
            // On the first fix the listener centres the map on the phone; later fixes must not
            // repeat this.
            @Override public void onFirstLocation() { firstFixes++; map.moveToDevice(); }
            @Override public void onLocationUpdate(double lat, double lon, boolean valid, String address) {
                heard.add(valid + " " + address);
            }
        };
    }

    private AMap aMap() {
        return ((TextureMapView) map.getMapView()).getMap();
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        // About 111320 m per degree of latitude, with longitude scaled by cos(latitude): at 22.5
        // degrees, one degree of longitude is about 102850 m, close enough for the 1 m and 100 m
        // checks.
        double dy = (lat1 - lat2) * 111320, dx = (lon1 - lon2) * 111320 * Math.cos(Math.toRadians(lat1));
        return Math.hypot(dx, dy);
    }

    private void fix(LocationManager lm, double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        // Delivers the fix and runs the main-thread callbacks before returning.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPhoneFixMovesThePhoneReachesTheListenerAndCentresOnce() {
        LocationManager lm = activity.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Before attach any city reports -1; after attach and one idle, a city with no address yet
        // reports 0.
        assertEquals(-1, map.getCityDownloadState("0755"));
        map.attach(root, 1000);
        ShadowLooper.idleMainLooper();
        assertEquals("false ", heard.get(0));            // no position yet: a failed fix
        assertEquals(0, map.getCityDownloadState("0755"));

        Address address = new Address(Locale.ENGLISH);
        address.setCountryName("China");
        address.setAdminArea("Guangdong");
        address.setLocality("Shenzhen");
        address.setPostalCode("0755");
        // The geocoder returns this address for the fix, so the reported address is country, admin
        // area and locality joined together, and its postal code becomes the city with state 1.
        shadowOf(map.locationClient.geocoder).setFromLocation(Collections.singletonList(address));
        fix(lm, 22.54, 114.05);

        CoordTransform.LatLngPoint phone = map.getLocation();
        assertTrue(metres(phone.latitude, phone.longitude, 22.54, 114.05) < 1);
        assertEquals("true ChinaGuangdongShenzhen", heard.get(heard.size() - 1));
        LatLng centre = aMap().getCameraPosition().target;
        assertTrue(metres(centre.latitude, centre.longitude, 22.54, 114.05) > 100);  // map (GCJ) coordinates
        // The camera target equals deviceLocation, the phone in map coordinates, while getLocation
        // gives it back in GPS coordinates.
        assertEquals(map.deviceLocation.latitude, centre.latitude, 1e-9);
        assertEquals(1, map.getCityDownloadState("0755"));
        assertEquals(0, map.getCityDownloadState("020"));

        // A second, distant fix neither counts as a first fix nor moves the camera.
        fix(lm, 22.60, 114.10);
        assertEquals(1, firstFixes);
        assertEquals(centre, aMap().getCameraPosition().target);
    }

    @Test
    public void aFixStillArrivesWhenTheOfflineMapManagerCouldNotBeMade() {
        LocationManager lm = activity.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.attach(root, 1000);
        ShadowLooper.idleMainLooper();
        ReflectionHelpers.setField(map, "offlineMapManager", null);   // as when its constructor throws
        fix(lm, 22.54, 114.05);
        assertTrue(metres(map.getLocation().latitude, map.getLocation().longitude, 22.54, 114.05) < 1);
        // Without the offline manager the fix still updates the phone location, and the city state
        // falls back to -1.
        assertEquals(-1, map.getCityDownloadState("0755"));
    }

    @Test
    public void aGpsPointGetsTheMapsOffsetAdded() {
        CoordTransform.LatLngPoint expected = CoordTransform.wgsToGcj(new CoordTransform.LatLngPoint(22.54, 114.05));
        LatLng gcj = map.gpsToGcj(new LatLng(22.54, 114.05));
        // gpsToGcj equals wgsToGcj plus 0.000011 degrees on both axes.
        assertEquals(expected.latitude + 0.000011, gcj.latitude, 1e-9);
        assertEquals(expected.longitude + 0.000011, gcj.longitude, 1e-9);
    }

    @Test
    public void carPointsMakeStartAndCarMarkersAndATrack() {
        map.attach(root, 1000);
        // The first car point returns false and later ones true; the two markers are the start
        // icon and the car icon, while the track keeps all three points.
        assertFalse(map.addCarPoint(22.50, 114.00, 0));
        assertTrue(map.addCarPoint(22.51, 114.01, 1));
        assertTrue(map.addCarPoint(22.52, 114.02, 2));
        assertEquals(2, map.carMarkers.size());
        assertEquals(com.mjx.blecar.R.mipmap.icon_start_path, map.carMarkers.get(0).getObject());
        assertEquals(com.mjx.blecar.R.mipmap.icon_car, map.carMarkers.get(1).getObject());
        assertEquals(3, map.trackLine.getPoints().size());
        // The camera goes to the last car point in map coordinates; converting back with gcjToWgs
        // lands within 1 m of 22.52, 114.02.
        assertTrue(map.moveToLastCarPoint());
        LatLng target = aMap().getCameraPosition().target;
        CoordTransform.LatLngPoint gps = CoordTransform.gcjToWgs(new CoordTransform.LatLngPoint(target.latitude, target.longitude));
        assertTrue(metres(gps.latitude, gps.longitude, 22.52, 114.02) < 1);
    }

    @Test
    public void pathsFromTheScreenKeepEverySixthPointAndComeBackInThrees() {
        map.attach(root, 1000);
        List<PointF> drawn = new ArrayList<>();
        for (int i = 0; i < 20; i++) drawn.add(new PointF(10 * i, 5 * i));
        // Of 20 screen points, only indices 0, 6, 12 and 18 are kept, giving 4 path points; the
        // fourth projects back to drawn point 18, at (180, 90).
        map.setPathFromPoints(drawn);
        assertEquals(4, map.getPathPointCount());
        Point p = aMap().getProjection().toScreenLocation(map.pathMarkers.get(3).getPosition());
        assertEquals(new Point(180, 90), p);

        // After clearing, seven points are added that are already in map coordinates.
        map.clearPathMarkers();
        double[][] gps = new double[7][];
        for (int i = 0; i < 7; i++) {
            gps[i] = new double[]{22.5 + i * 0.001, 114.0 + i * 0.002};
            CoordTransform.LatLngPoint m = CoordTransform.wgsToGcj(new CoordTransform.LatLngPoint(gps[i][0], gps[i][1]));
            map.addPathPoint(m.latitude, m.longitude);
        }
        List<Integer> sizes = new ArrayList<>();
        // traversePath returns the point count and calls back with consecutive groups of at most
        // three, where index is the group's first point: 7 points give groups of 3, 3 and 1. Each
        // group comes back in GPS coordinates within 1 m.
        assertEquals(7, map.traversePath(1, (index, count, track) -> {
            sizes.add(track.length);
            for (int k = 0; k < track.length; k++) {
                assertTrue(metres(track[k].latitude, track[k].longitude, gps[index + k][0], gps[index + k][1]) < 1);
            }
        }));
        assertEquals(List.of(3, 3, 1), sizes);
        // The track line still exists after the path is traversed.
        assertNotNull(map.trackLine);
    }
}
