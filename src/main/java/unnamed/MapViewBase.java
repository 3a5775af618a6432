/*
 * Defines the contract for a map implementation: lifecycle calls that take a Bundle or a root
 * ViewGroup, plus operations for the device position, the car's marker and recorded points, a path
 * drawn by hand and an aircraft marker. Subclasses share the protected state below and report to
 * their owner only through mapListener. The Bundle parameters of create and saveState follow the
 * shape of Activity's onCreate and onSaveInstanceState.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A map shown inside one of the app's views: the phone's position, the car and its track, and a
 * path drawn on the screen. Positions passed in and out are GPS (WGS-84); deviceLocation is kept
 * in the map's own coordinates.
 */
public abstract class MapViewBase {
    protected Context context = null;
    /**
     * Public and null by default, so any code that reports an event must check it before calling.
     */
    public MapCallbacks.MapListener mapListener = null;

    /**
     * The field is final, so this object is never replaced; a new position has to be written into
     * it, and any reference to it sees the change.
     */
    protected final CoordTransform.LatLngPoint deviceLocation = new CoordTransform.LatLngPoint(0, 0);
    protected String address = "";
    protected float deviceHeading = 0;
    protected float carHeading = 0;
    protected long locationInterval = 0;
    protected float locationAccuracy = 0;
    protected double accuracyRadius = 0;
    protected boolean centerOnFirstLocation = true;
    protected boolean locationTracking = false;
    protected float iconScale = 1000;
    protected float mapZoom = 17;

    public abstract void create(Context context, Bundle savedInstanceState);
    public abstract void attach(ViewGroup root, float iconScale);
    public abstract void detach(ViewGroup root);
    public abstract void resume();
    public abstract void pause();
    public abstract void destroy();
    public abstract void saveState(Bundle outState);
    public abstract void onStart();
    public abstract void onStop();
    public abstract void onLowMemory();
    public abstract FrameLayout getMapView();

    public abstract void setSatelliteMode(boolean satellite);
    public abstract void setLocationTracking(boolean on);
    public abstract void setHeading(float heading);
    public abstract void updateAccuracyCircle(double lat, double lon, double radius);
    public abstract CoordTransform.LatLngPoint getLocation();
    public abstract boolean moveToDevice();
    public abstract boolean moveToCar();
    public abstract boolean moveToLastCarPoint();
    public abstract boolean moveToAircraft();

    public abstract void updateCarPosition(double lat, double lon, float altitude, float heading);
    public abstract void drawCarLine();
    public abstract void clearCarMarker();
    public abstract void clearCarMarkers();
    public abstract boolean addCarPoint(double gpsLat, double gpsLon, int index);
    public abstract boolean addCarStartPoint(double gpsLat, double gpsLon, int index);
    public abstract int getCarPointCount();

    /**
     * Takes points in screen pixels, unlike the other path and car methods, which take latitude
     * and longitude.
     */
    public abstract void setPathFromPoints(List<PointF> screenPoints);
    public abstract boolean addPathPoint(double latitude, double longitude);
    public abstract void clearPathMarkers();
    public abstract void drawTrackLine();
    /**
     * Delivers the stored path to callback as PathCallback batches of first index, count and
     * points.
     */
    public abstract int traversePath(int repeatCount, MapCallbacks.PathCallback callback);
    public abstract CoordTransform.LatLngPoint getPathPoint(int index);
    public abstract int getPathPointCount();

    public abstract void showAircraft(AircraftData.AircraftInfo info);
    public abstract void destroyAircraftMarker();
}
