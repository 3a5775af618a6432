/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See the project README. */
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

import unnamed.CoordTransform;

/** Converts a coordinate from another system into the map's (GCJ-02), through CoordTransform. */
public class CoordinateConverter {
    public enum CoordType { GPS }

    private CoordType from = CoordType.GPS;
    private LatLng coord;

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        // The type is stored, but convert ignores it and always treats input as WGS-84, unlike the
        // real converter.
        from = type;
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        coord = latLng;
        return this;
    }

    public LatLng convert() {
        if (coord == null) return null;
        CoordTransform.LatLngPoint p = CoordTransform.wgsToGcj(new CoordTransform.LatLngPoint(coord.latitude, coord.longitude));
        return new LatLng(p.latitude, p.longitude);
    }
}
