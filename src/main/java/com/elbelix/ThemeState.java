/*
 * One mutable instance, lxTheme.themeState, carries these values from the control screen to every
 * dashboard. The control screen writes them and hands the object to updateState; conversion
 * happens only for display.
 */
package com.elbelix;

import com.zenvirex.lxSetUpWds;

import unnamed.ViewStyleUtils;

/**
 * What the dashboard shows, shared by its views: speeds in km/h, distances in km, and whether the
 * values come from a connected car.
 */
public class ThemeState {
    public double speed = 0;
    public double maxSpeed = 0;
    /**
     * Grows with each telemetry frame; reset leaves it as it is.
     */
    public double distance = 0;
    public double maxDistance = 0;
    public double totalDistance = 0;
    public boolean valid = false;

    /** A km/h value in the unit chosen in the settings. */
    public double convertSpeed(double kmh) {
        // The result depends on the setting at the moment of the call, so a unit change needs only
        // a redraw.
        return lxSetUpWds.isKmhUnit() ? ViewStyleUtils.toMetricSpeed(kmh) : ViewStyleUtils.toImperialSpeed(kmh);
    }

    /** Starts the maximums again. */
    public void reset() {
        maxSpeed = 0;
        maxDistance = 0;
    }
}
