/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See stubs/README in the project README. */
package com.amap.api.maps.model;

/** A point in map coordinates (GCJ-02), degrees. */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
