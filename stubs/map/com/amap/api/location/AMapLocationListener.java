/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See the project README. */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
