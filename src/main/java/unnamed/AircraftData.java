/*
 * A namespace for AircraftInfo, whose final location is updated in place through set, so every
 * holder sees each change; it starts at 0, 0, where isZero holds.
 */
package unnamed;

/**
 * Where a flying vehicle is, as a map view shows it.
 */
public final class AircraftData {

    private AircraftData() {
    }

    public static class AircraftInfo {
        public final CoordTransform.LatLngPoint location = new CoordTransform.LatLngPoint(0, 0);
        /** Metres from the phone, and above it. */
        public double distance = 0;
        public double height = 0;
        private long time = 0;

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }
}
