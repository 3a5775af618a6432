/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See the project README. */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

import unnamed.CoordTransform;

/**
 * Hands on to Android's LocationManager: each position the phone reports (and, at start, the last
 * known one) arrives as a fix in map coordinates, with the address fields from Geocoder when the
 * option asks for them; with no position, or no permission, a fix with an error code arrives.
 * Fixes arrive on the main thread, never inside startLocation.
 */
public class AMapLocationClient {
    private final Context context;
    private final LocationManager manager;
    private AMapLocationListener listener = null;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started = false;
    private final LocationListener updates = this::deliver;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Where the address fields come from; null when the phone has no geocoder. */
    public final Geocoder geocoder;

    public AMapLocationClient(Context context) throws Exception {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) throw new Exception("no location service");
        geocoder = Geocoder.isPresent() ? new Geocoder(this.context, Locale.getDefault()) : null;
    }

    public void setLocationListener(AMapLocationListener listener) { this.listener = listener; }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) this.option = option;
    }

    public void startLocation() {
        if (started) return;
        try {
            // Only the GPS provider is queried, whatever the option's locationMode says; the real
            // client also uses network positioning in its high-accuracy and battery-saving modes.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0, updates, Looper.getMainLooper());
            started = true;
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            handler.post(() -> deliver(last));
        } catch (SecurityException | IllegalArgumentException e) {
            handler.post(() -> deliver(null));
        }
    }

    public void stopLocation() {
        if (!started) return;
        started = false;
        manager.removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(Location gps) {
        AMapLocation fix = new AMapLocation(LocationManager.GPS_PROVIDER);
        if (gps == null) {
            fix.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES);
        } else {
            CoordTransform.LatLngPoint map = CoordTransform.wgsToGcj(new CoordTransform.LatLngPoint(gps.getLatitude(), gps.getLongitude()));
            fix.setLatitude(map.latitude);
            fix.setLongitude(map.longitude);
            fix.setAccuracy(gps.getAccuracy());
            fix.setTime(gps.getTime());
            if (option.needAddress) fillAddress(fix, gps);
        }
        if (listener != null) listener.onLocationChanged(fix);
    }

    private void fillAddress(AMapLocation fix, Location gps) {
        if (geocoder == null) return;
        try {
            List<Address> found = geocoder.getFromLocation(gps.getLatitude(), gps.getLongitude(), 1);
            if (found == null || found.isEmpty()) return;
            Address a = found.get(0);
            fix.country = a.getCountryName();
            fix.province = a.getAdminArea();
            fix.city = a.getLocality();
            fix.district = a.getSubLocality();
            fix.street = a.getThoroughfare();
            fix.streetNum = a.getSubThoroughfare();
            // cityCode and adCode both take the postal code here; the real SDK gives a city code
            // and an administrative area code, and neither is a postal code.
            fix.cityCode = a.getPostalCode();
            fix.adCode = a.getPostalCode();
            fix.address = a.getAddressLine(0);
        } catch (Exception e) {
            // no address: the fix still arrives
        }
    }
}
