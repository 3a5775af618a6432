/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See the project README. */
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    public boolean needAddress = false;
    /**
     * This is never read here, nor is locationMode; the real SDK acts on both.
     */
    public boolean mockEnable = false;
    public AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    public long interval = 2000;

    public void setNeedAddress(boolean need) { needAddress = need; }
    public void setMockEnable(boolean enable) { mockEnable = enable; }
    public void setLocationMode(AMapLocationMode mode) { locationMode = mode; }
    public void setInterval(long ms) { interval = ms; }
}
