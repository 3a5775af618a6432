/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See the project README. */
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map object of a TextureMapView: it keeps the markers, lines and circles it is given, the
 * camera and the phone's position, and the view draws them.
 */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int LOCATION_TYPE_LOCATE = 1;
    public static final int LOCATION_TYPE_MAP_FOLLOW = 2;

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
        void onCameraChangeFinish(CameraPosition position);
    }

    final TextureMapView view;
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private int myLocationType = LOCATION_TYPE_MAP_FOLLOW;
    private float myLocationRotateAngle = 0;
    private MyLocationStyle myLocationStyle = null;
    private LocationSource locationSource = null;
    private boolean myLocationEnabled = false;
    private LatLng myLocation = null;
    private final UiSettings uiSettings = new UiSettings();
    private OnMyLocationChangeListener myLocationChangeListener;
    OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;

    AMap(TextureMapView view) {
        this.view = view;
    }

    private void changed() {
        view.postInvalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker[] made = new Marker[1];
        made[0] = new Marker(options, this::changed, () -> {
            markers.remove(made[0]);
            changed();
        });
        markers.add(made[0]);
        changed();
        return made[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline[] made = new Polyline[1];
        made[0] = new Polyline(options, () -> {
            polylines.remove(made[0]);
            changed();
        });
        polylines.add(made[0]);
        changed();
        return made[0];
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, this::changed);
        circles.add(circle);
        changed();
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target != null ? update.target : camera.target,
                Float.isNaN(update.zoom) ? camera.zoom : update.zoom, camera.tilt, camera.bearing);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            cameraChangeListener.onCameraChangeFinish(camera);
        }
        changed();
    }

    public CameraPosition getCameraPosition() { return camera; }
    public Projection getProjection() { return new Projection(this); }
    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; changed(); }
    public int getMyLocationType() { return myLocationType; }
    public void setMyLocationType(int type) { myLocationType = type; }
    public float getMyLocationRotateAngle() { return myLocationRotateAngle; }
    public void setMyLocationRotateAngle(float angle) { myLocationRotateAngle = angle; changed(); }
    public MyLocationStyle getMyLocationStyle() { return myLocationStyle; }
    public void setMyLocationStyle(MyLocationStyle style) { myLocationStyle = style; myLocationType = style.type; }
    public LatLng getMyLocation() { return myLocation; }
    /**
     * The listener is dropped, so no marker drag is ever reported; the real map passes marker
     * drags to it.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) { myLocationChangeListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraChangeListener = listener; }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    /** Enabling starts the location source, which then feeds the phone's position. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        // With no location source set, enabling does nothing more here; the real map then finds
        // the phone's position with its built-in locating.
        if (locationSource == null) return;
        if (enabled) locationSource.activate(this::onMyLocation);
        else locationSource.deactivate();
    }

    private void onMyLocation(Location location) {
        myLocation = new LatLng(location.getLatitude(), location.getLongitude());
        if (myLocationType == LOCATION_TYPE_MAP_FOLLOW) moveCamera(CameraUpdateFactory.changeLatLng(myLocation));
        if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
        changed();
    }
}
