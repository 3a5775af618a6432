/*
 * wgsToGcj adds an offset computed at the WGS-84 point, but only inside a latitude and longitude
 * box; outside it the point is copied unchanged. gcjToWgs has no closed form and inverts wgsToGcj
 * by repeated correction. offset builds a shift in metres from terms in the distance to 105° E,
 * 35° N and turns it into degrees through the ellipsoid's curvature radii.
 */
package unnamed;

/**
 * Converts between WGS-84 (what GPS reports) and GCJ-02 (the map's coordinates). Outside China
 * the two are the same.
 */
public final class CoordTransform {
    private static final double A = 6378245.0;               // the ellipsoid's semi-major axis
    private static final double EE = 0.00669342162296594323;  // its eccentricity squared

    private CoordTransform() {
    }

    public static class LatLngPoint {
        public double latitude;
        public double longitude;

        public LatLngPoint(double latitude, double longitude) {
            set(latitude, longitude);
        }

        public void set(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * True only at exactly 0, 0, the value a new AircraftInfo location starts with.
         */
        public boolean isZero() {
            return latitude == 0 && longitude == 0;
        }

        /** Not a place on Earth: NaN, or beyond ±90° latitude or ±180° longitude. */
        public boolean isInvalid() {
            return Double.isNaN(latitude) || Double.isNaN(longitude)
                    || Math.abs(latitude) > 90 || Math.abs(longitude) > 180;
        }
    }

    private static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /** The GCJ-02 offset (dLat, dLon) in degrees at a WGS-84 point. */
    private static double[] offset(double lat, double lon) {
        double x = lon - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // magic times sqrtMagic is (1 - EE sin²φ)^1.5, so the divisor is the meridian radius of
        // curvature; metres over it, times 180/π, give degrees of latitude.
        dLat = dLat * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        // For longitude the radius is A/sqrtMagic times cos φ, the radius of the parallel at this
        // latitude.
        dLon = dLon * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLon};
    }

    public static LatLngPoint wgsToGcj(LatLngPoint wgs) {
        // Always returns a new point, so the input is never changed.
        if (outOfChina(wgs.latitude, wgs.longitude)) return new LatLngPoint(wgs.latitude, wgs.longitude);
        double[] d = offset(wgs.latitude, wgs.longitude);
        return new LatLngPoint(wgs.latitude + d[0], wgs.longitude + d[1]);
    }

    /** The inverse of wgsToGcj, refined until it is within a few centimetres. */
    public static LatLngPoint gcjToWgs(LatLngPoint gcj) {
        LatLngPoint wgs = new LatLngPoint(gcj.latitude, gcj.longitude);
        // Each round maps the guess forward and subtracts the error from it; outside the box the
        // forward map is the identity, so the guess stays equal to the input.
        for (int i = 0; i < 5; i++) {
            LatLngPoint back = wgsToGcj(wgs);
            wgs.set(wgs.latitude - (back.latitude - gcj.latitude), wgs.longitude - (back.longitude - gcj.longitude));
        }
        return wgs;
    }
}
