/* Stand-in for the map SDK (not served by any registry): only what AircraftMapView calls. See the project README. */
package com.amap.api.maps.offlinemap;

import android.content.Context;

import com.amap.api.maps.AMapException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the lists of offline city maps. There is no network: a city asked for is listed as
 * downloaded at once, and the listener hears that it finished.
 */
public class OfflineMapManager {
    public static final int SUCCESS = 4;

    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String name);
        void onCheckUpdate(boolean hasNew, String name);
        void onRemove(boolean success, String name, String description);
    }

    private final OfflineMapDownloadListener listener;
    private final ArrayList<OfflineMapCity> downloading = new ArrayList<>();
    private final ArrayList<OfflineMapCity> downloaded = new ArrayList<>();

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
    }

    public ArrayList<OfflineMapCity> getDownloadingCityList() { return downloading; }

    public List<OfflineMapCity> getDownloadOfflineMapCityList() { return downloaded; }

    public void downloadByCityCode(String cityCode) throws AMapException {
        if (cityCode == null || cityCode.isEmpty()) throw new AMapException("no city code");
        // The city never enters the downloading list, so getDownloadingCityList always stays empty
        // here.
        downloaded.add(new OfflineMapCity(cityCode));
        if (listener != null) listener.onDownload(SUCCESS, 100, cityCode);
    }
}
