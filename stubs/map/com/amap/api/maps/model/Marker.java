/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See stubs/README in the project README. */
package com.amap.api.maps.model;

/** A marker on the map; it stays drawn until remove. */
public class Marker {
    private final Runnable onChange;
    private final Runnable onRemove;
    public final MarkerOptions options;
    private LatLng position;
    private Object object;
    private String title;
    private boolean infoWindowShown = false;

    public Marker(MarkerOptions options, Runnable onChange, Runnable onRemove) {
        this.options = options;
        this.position = options.position;
        this.title = options.title;
        this.onChange = onChange;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; onChange.run(); }
    public Object getObject() { return object; }
    public void setObject(Object object) { this.object = object; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    /**
     * In this stub this only sets a flag and nothing is drawn, unlike the real marker, which shows
     * its info window.
     */
    public void showInfoWindow() { infoWindowShown = true; }
    public void hideInfoWindow() { infoWindowShown = false; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    public void remove() { onRemove.run(); }
    public void destroy() { remove(); }
}
