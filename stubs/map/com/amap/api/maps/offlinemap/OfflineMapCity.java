/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See the project README. */
package com.amap.api.maps.offlinemap;

public class OfflineMapCity {
    private final String code;

    public OfflineMapCity(String code) {
        this.code = code;
    }

    public String getCode() { return code; }
}
