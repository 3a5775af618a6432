/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See stubs/README in the project README. */
package com.amap.api.maps.model;

/** How the phone's position is drawn. */
public class MyLocationStyle {
    public BitmapDescriptor icon;
    public int type;

    /**
     * Stroke, anchor and interval are ignored here; the dot is always drawn centred.
     */
    public MyLocationStyle strokeWidth(float width) { return this; }
    public MyLocationStyle strokeColor(int color) { return this; }
    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MyLocationStyle anchor(float u, float v) { return this; }
    public MyLocationStyle interval(long ms) { return this; }
    public MyLocationStyle myLocationType(int type) { this.type = type; return this; }
    public BitmapDescriptor getMyLocationIcon() { return icon; }
}
