/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See the project README. */
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    /** The folder offline maps go to. */
    public static String sdcardDir = null;
    /** Set by the first map view, for the resources that markers load. */
    public static Context context = null;

    private MapsInitializer() {
    }
}
