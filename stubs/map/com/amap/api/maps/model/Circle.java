/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See stubs/README in the project README. */
package com.amap.api.maps.model;

/** A circle on the map, radius in metres. */
public class Circle {
    public final CircleOptions options;
    private final Runnable onChange;

    public Circle(CircleOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
    }

    public LatLng getCenter() { return options.center; }
    public double getRadius() { return options.radius; }
    public void setCenter(LatLng center) { options.center = center; onChange.run(); }
    public void setRadius(double radius) { options.radius = radius; onChange.run(); }
}
