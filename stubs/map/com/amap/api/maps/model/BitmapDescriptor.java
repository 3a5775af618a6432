/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See stubs/README in the project README. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/** The image a marker or the location dot is drawn with. */
public class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
