/*
 * Holds the two callback interfaces a map view uses to report back. PathCallback receives a path
 * in batches. MapListener receives location, path, click and camera events, and every method but
 * onFirstLocation does nothing by default.
 */
package unnamed;

/**
 * What a map view reports to its owner.
 */
public final class MapCallbacks {

    private MapCallbacks() {
    }

    /** Receives a path in groups of points: the first index of the group, the count, the points. */
    public interface PathCallback {
        /**
         * index is the position of track[0] within the whole path, so a batch with index 20 and
         * count 5 covers points 20 to 24.
         */
        void onPoints(int index, int count, CoordTransform.LatLngPoint[] track);
    }

    /** Only the first fix must be handled; the other reports are ignored unless overridden. */
    public interface MapListener {
        /** The first phone fix after the map was attached. */
        void onFirstLocation();

        /** Every phone fix, in map coordinates; valid false (and 0, 0) when it failed. */
        default void onLocationUpdate(double latitude, double longitude, boolean valid, String address) {
        }

        default void onPathCountChanged(int count) {
        }

        default void onMapClick(double latitude, double longitude) {
        }

        default void onCameraChange(double latitude, double longitude, float zoom, float bearing) {
        }
    }
}
