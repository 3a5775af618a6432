/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See the project README. */
package com.amap.api.location;

import android.location.Location;

/**
 * A fix in map coordinates with its address; errorCode 0 for a fix, another code (and no
 * position) when there is none.
 */
public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_NOENOUGHSATELLITES = 12;

    private int errorCode = LOCATION_SUCCESS;
    /**
     * Only AMapLocationClient in this package fills these; the real class has public setters for
     * them.
     */
    String country, province, city, district, street, streetNum, cityCode, adCode, address;

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int code) { errorCode = code; }
    public String getCountry() { return country; }
    public String getProvince() { return province; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
    public String getStreet() { return street; }
    public String getStreetNum() { return streetNum; }
    public String getCityCode() { return cityCode; }
    public String getAdCode() { return adCode; }
    public String getAddress() { return address; }
}
