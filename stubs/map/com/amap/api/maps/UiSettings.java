/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See the project README. */
package com.amap.api.maps;

/** The map's own controls; the stand-in draws none of them and only keeps the choices. */
public class UiSettings {
    public boolean myLocationButton = true, zoomControls = true, compass = false, scaleControls = false;
    public int logoPosition = 0;

    public void setMyLocationButtonEnabled(boolean on) { myLocationButton = on; }
    public void setZoomControlsEnabled(boolean on) { zoomControls = on; }
    public void setCompassEnabled(boolean on) { compass = on; }
    public void setScaleControlsEnabled(boolean on) { scaleControls = on; }
    public void setLogoPosition(int position) { logoPosition = position; }
}
