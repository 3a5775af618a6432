/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See the project README. */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

/**
 * Screen pixels to map coordinates and back: linear around the camera target at the view's
 * centre, 256 * 2^zoom pixels around the world.
 */
public class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    private double degreesPerPixel() {
        return 360.0 / (256.0 * Math.pow(2, map.getCameraPosition().zoom));
    }

    public LatLng fromScreenLocation(Point point) {
        LatLng t = map.getCameraPosition().target;
        double d = degreesPerPixel();
        // Latitude is linear in pixels here, unlike the real map's Mercator projection, and
        // bearing and tilt are ignored.
        return new LatLng(t.latitude - (point.y - map.view.getHeight() / 2.0) * d,
                t.longitude + (point.x - map.view.getWidth() / 2.0) * d);
    }

    public Point toScreenLocation(LatLng latLng) {
        LatLng t = map.getCameraPosition().target;
        double d = degreesPerPixel();
        return new Point((int) Math.round(map.view.getWidth() / 2.0 + (latLng.longitude - t.longitude) / d),
                (int) Math.round(map.view.getHeight() / 2.0 - (latLng.latitude - t.latitude) / d));
    }
}
