/*
 * Draws an AMap map that shows the phone's location with an accuracy circle, one aircraft marker,
 * a live car marker, a car trail with start and latest markers, and a numbered path that the user
 * draws by hand. GPS (WGS-84) input is converted to the map's GCJ-02 coordinates for display, and
 * map positions are converted back to WGS-84 when handed out. create() must run first to build the
 * TextureMapView, then attach() fetches the AMap, wires listeners and enables the location layer,
 * which makes AMap call locationSource.activate() and start the location client. Each location fix
 * updates deviceLocation, the circle, the address text and the offline-map download, then notifies
 * mapListener. trackLine is shared, so redrawing the path replaces the car trail's line, and
 * adding a car point replaces the path's line.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.mjx.blecar.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AircraftMapView extends MapViewBase
{
    /**
     * Tag passed to Logger for this class's log lines.
     */
    private static final String mapTag = "高德地图";

    private MyLocationStyle myLocationStyle;

    /**
     * Created in activate(); stays null if its construction throws, and then getCityDownloadState
     * returns -1 and no offline download starts.
     */
    private OfflineMapManager offlineMapManager;

    /**
     * Created lazily by showAircraft and reused after that; created, moved and destroyed only
     * while holding this object's monitor.
     */
    private Marker aircraftMarker;

    /**
     * Created by the first updateAccuracyCircle call, then only moved and resized.
     */
    private Circle accuracyCircle;
    /**
     * Listener that AMap hands to activate(); each valid fix is forwarded to it so the map's own
     * location dot moves.
     */
    private LocationSource.OnLocationChangedListener locationListener = null;
    /**
     * Built in activate(), stopped in pause() and detach(), restarted in resume() when it is not
     * null.
     */
    public AMapLocationClient locationClient;
    public AMapLocationClientOption locationOption;
    private AMap aMap;

    private TextureMapView mapView;

    private UiSettings uiSettings;

    /**
     * Numbered path markers in map (GCJ-02) coordinates, each carrying its 0-based index as its
     * object; also the lock for path edits.
     */
    public final List<Marker> pathMarkers = new ArrayList<>();
    /**
     * Holds at most two markers: index 0 uses the start icon, and index 1 uses the car icon and
     * follows the newest car point.
     */
    public final List<Marker> carMarkers = new ArrayList<>();
    /**
     * Single live car marker set by updateCarPosition; it is separate from carMarkers and from the
     * trail.
     */
    private Marker carMarker;

    public final List<Integer> carIndexes = new ArrayList<>(); // 路点在轨迹点中的索引
    /**
     * Map coordinates of every car point, one entry per entry in carIndexes.
     */
    public final List<LatLng> carPoints = new ArrayList<>();
    /**
     * Two-point blue line from the car marker to the device, rebuilt by each drawCarLine call.
     */
    public Polyline carLine;
    /**
     * Red path line or green car trail, whichever was drawn last; each redraw removes the previous
     * line first.
     */
    public Polyline trackLine;

    /**
     * AMap calls activate() after setMyLocationEnabled(true) in attach(); detach() calls
     * deactivate() directly.
     */
    private LocationSource locationSource = new LocationSource()
    {
        @Override
        public void activate(OnLocationChangedListener listener)
        {
            // Saved so amapLocationListener can push each fix to the map's location layer.
            locationListener = listener;

            //初始化定位
            locationOption = new AMapLocationClientOption();
            // Address lookup fills in the country, province, city and city code that the listener
            // reads to build the address and pick an offline city.
            locationOption.setNeedAddress(true);

            // 允许模拟位置
            locationOption.setMockEnable(true);

            //设置定位模式为高精度模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

            // 设置定位间隔,单位毫秒
            locationOption.setInterval(1000);

            // If building or starting the client throws, the catch drops the exception and no
            // fixes arrive.
            try {
                locationClient = new AMapLocationClient(context);
                locationClient.setLocationListener(amapLocationListener);
                locationClient.setLocationOption(locationOption);
                locationClient.startLocation();
            }
            catch(Exception e){
            }

            // The map data directory is set on MapsInitializer before OfflineMapManager is
            // created, so offline data is stored there.
            String sdPath = FileUtils.getAppDir(context, "MapGaoder/");
            FileUtils.mkdirs(sdPath);
            MapsInitializer.sdcardDir = sdPath;

            FileUtils.mkdirs(sdPath);
            try
            {
                // None of the download callbacks changes any field of this view.
                offlineMapManager = new OfflineMapManager(context, new OfflineMapManager.OfflineMapDownloadListener()
                {
                    @Override
                    public void onDownload(int status, int completeCode, String down_name){
                        String mes = "高德地图 下载: "+status+"  "+completeCode+"   "+down_name;
                    }

                    @Override
                    public void onCheckUpdate(boolean hasNew, String name){
                    }

                    @Override
                    public void onRemove(boolean success, String name, String des){
                    }
                });
            }
            catch(Exception e){
                String mes = "高德地图离线下载异常: "+e.getLocalizedMessage();
            }
        }


        // The listener is cleared first so a late fix is no longer forwarded, then the client is
        // detached, stopped, destroyed and dropped.
        @Override
        public void deactivate()
        {
            try {
                locationListener = null;
                if (locationClient != null) {
                    locationClient.setLocationListener(null);
                    locationClient.setLocationOption(null);
                    locationClient.stopLocation();
                    locationClient.onDestroy();
                    locationClient = null;
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Time of the previous valid fix in milliseconds; 0 means there has been no fix yet, and
     * attach() resets it to 0.
     */
    private long mLastLocationTime = 0;

    private AMapLocationListener amapLocationListener = new AMapLocationListener()
    {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation)
        {
            // The heading is applied again on every callback so the dot's rotation follows changes
            // in map bearing, even when the fix is invalid.
            setHeading(deviceHeading); // 更新方向到地图上
            // On an invalid fix the coordinates become 0.0, and mapListener still gets them with
            // valid=false and the last good address.
            boolean mapLocationValid = (aMapLocation != null && aMapLocation.getErrorCode()==0);
            final double mapLatitude = (mapLocationValid ? aMapLocation.getLatitude() : 0.0);
            final double mapLongitude = (mapLocationValid ? aMapLocation.getLongitude() : 0.0);
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0)
            {
                long currentTime = System.currentTimeMillis();
                // Example: first fix at 10000 ms sets last to 10000, so the interval is 0; the
                // next fix at 11000 ms gives an interval of 1000.
                if(mLastLocationTime==0) // 第一次录入
                    mLastLocationTime = currentTime;
                locationInterval = currentTime-mLastLocationTime;
                mLastLocationTime = currentTime;

                // Stored only; the circle below uses accuracyRadius, which updateCarPosition sets.
                locationAccuracy = aMapLocation.getAccuracy();
                // deviceLocation keeps AMap's fix as map coordinates; getLocation converts it back
                // to WGS-84, while drawCarLine and moveToDevice use it as is.
                synchronized (deviceLocation) { // 更新手机的位置
                    deviceLocation.set(mapLatitude, mapLongitude);
                }

                // loc refers to deviceLocation itself, not a copy, and is read here outside the
                // lock.
                CoordTransform.LatLngPoint loc = deviceLocation;
                updateAccuracyCircle(loc.latitude, loc.longitude, accuracyRadius);
                if(locationListener!=null)
                    locationListener.onLocationChanged(aMapLocation);


                // One-shot: the flag is cleared before the callback, so only the first valid fix
                // centers the map, and mapListener takes over when it is present.
                if(centerOnFirstLocation)
                {
                    centerOnFirstLocation = false;
                    if(mapListener!=null)
                        mapListener.onFirstLocation(); // 默认以设备为中心
                    else moveToDevice();
                }

                // Of these fields, only country, province, city, district, street and cityCode are
                // used below.
                aMapLocation.getAddress();
                String country = aMapLocation.getCountry();//国家信息
                String province = aMapLocation.getProvince();//省信息
                String city = aMapLocation.getCity();//城市信息
                String district = aMapLocation.getDistrict();//城区信息
                String street = aMapLocation.getStreet();//街道信息
                String streetNum = aMapLocation.getStreetNum();//街道门牌号信息
                String cityCode = aMapLocation.getCityCode();//城市编码
                String adCode = aMapLocation.getAdCode();//地区编码

                // An empty list is used when there is no manager, so the size check below works
                // without one.
                ArrayList<OfflineMapCity> downloadList = (offlineMapManager != null) ? offlineMapManager.getDownloadingCityList() : new ArrayList<OfflineMapCity>();
                // An offline download starts only when the city is not yet downloaded, its code is
                // non-empty and nothing else is downloading. So at most one city downloads at a
                // time from here. Without an offline manager (its construction failed) the state
                // is -1 and nothing downloads.
                if(getCityDownloadState(cityCode)==0 && !TextUtils.isEmpty(cityCode) && downloadList.size()==0)
                {
                    try
                    {
                        // On AMapException the state stays "not downloaded", so a later fix tries
                        // again if nothing else is downloading.
                        offlineMapManager.downloadByCityCode(cityCode);
                    }
                    catch(AMapException e){
                        e.printStackTrace();
                    }
                }

                // 先加国家；有省或市时加省、市，否则加区，区为空加街道
                StringBuffer buffer = new StringBuffer();

                if(!TextUtils.isEmpty(country) ){
                    buffer.append(country);
                }

                // Example: country "A", province "B", city "C" gives "ABC"; country "A" with no
                // province or city and district "D" gives "AD".
                if(TextUtils.isEmpty(province) && TextUtils.isEmpty(city))
                {
                    if(!TextUtils.isEmpty(district)){
                        buffer.append(district);
                    }
                    else if(!TextUtils.isEmpty(street)){
                        buffer.append(street);
                    }
                }
                else
                {
                    if(!TextUtils.isEmpty(province)){
                        buffer.append(province);
                    }

                    if(!TextUtils.isEmpty(city)){
                        buffer.append(city);
                    }
                }
                // address is updated only on valid fixes, so invalid ones report the previous
                // text.
                address = buffer.toString();
            }

            // 通知回调
            if(mapListener!=null)
                mapListener.onLocationUpdate(mapLatitude, mapLongitude, mapLocationValid, address); // 更新地址信息
        }
    };

    public double pi = Math.PI;

    /**
     * Adds one numbered marker without redrawing, so a batch caller redraws once at the end;
     * returns true once 6000 markers exist, e.g. adding the 6000th returns true.
     */
    private boolean addPathMarker(double lat, double lon)
    {
        synchronized (pathMarkers)
        {
            int MAX_TRACK_COUNT = 6000;
            if(pathMarkers.size()<MAX_TRACK_COUNT){
                pathMarkers.add(createNumberedMarker(lat, lon, pathMarkers.size()));
            }
        }

        if(mapListener!=null)
            mapListener.onPathCountChanged(pathMarkers.size());
        return pathMarkers.size()>=6000;
    }

    /**
     * Converts a marker's GCJ-02 position back to GPS WGS-84 through CoordTransform.gcjToWgs.
     */
    private LatLng toMapCoordinate(final LatLng pos)
    {
        CoordTransform.LatLngPoint loc = new CoordTransform.LatLngPoint(pos.latitude, pos.longitude);
        loc = CoordTransform.gcjToWgs(loc); // 从高德坐标转成GPS坐标
        return new LatLng(loc.latitude, loc.longitude);
    }

    /**
     * Only wraps the LatLng's numbers in a LatLngPoint and does no conversion.
     */
    private CoordTransform.LatLngPoint toCoordPoint(final LatLng pos)
    {
        CoordTransform.LatLngPoint loc = new CoordTransform.LatLngPoint(pos.latitude, pos.longitude);
        return loc;
    }

    /**
     * Builds a car icon as a view bitmap; with iconScale 1000 the icon is 70 px, the text 28 px
     * and the top padding 4 px, and the marker's object is the icon resource id.
     */
    private Marker createCarMarker(double lat, double lon, int iconResId) {

        float iconSize = iconScale * 0.07f;

        TextView textView = new TextView(context);
        textView.setText("");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize * 0.4f);
        textView.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        textView.setPadding(0, (int) (iconSize * 0.065f), 0, 0);
        textView.setTextColor(Color.argb(255, 0, 145, 255));
        textView.setBackgroundResource(iconResId);

        ViewStyleUtils.setViewSize(iconSize, iconSize, textView);
        Logger.log(mapTag, "setAircraftLatLng line: %.1f   %.1f  %.1f", iconSize, iconScale, 0.07f);

        LatLng position = new LatLng(lat, lon);
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(position);
        markerOption.title("Path").snippet(position.toString());
        markerOption.draggable(false);
        markerOption.icon(BitmapDescriptorFactory.fromView(textView));
        Marker prev = aMap.addMarker(markerOption);
        prev.setObject(iconResId);
        return prev;
    }

    @SuppressWarnings("unused")
    private Marker createObjectMarker(double lat, double lon, Object bindData){
        LatLng position = new LatLng(lat, lon);
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(position);
        markerOption.title("Path").snippet(position.toString());
        markerOption.draggable(false);

        markerOption.icon(BitmapDescriptorFactory
                .fromResource(R.mipmap.map_marker_0));
        Marker prev = aMap.addMarker(markerOption);
        prev.setObject(bindData);
        return prev;
    }

    /**
     * Label shows index+1, so the first marker reads "1", while the marker's object keeps the
     * 0-based index; sizes follow createCarMarker's formula.
     */
    private Marker createNumberedMarker(double lat, double lon, int index)
    {
        float iconSize = iconScale * 0.07f;

        TextView textView = new TextView(context);
        textView.setText(""+(index+1));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize * 0.4f);
        textView.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        textView.setPadding(0, (int) (iconSize * 0.065f), 0, 0);
        textView.setTextColor(Color.argb(255, 0, 145, 255));
        textView.setBackgroundResource(R.mipmap.map_marker_0);

        ViewStyleUtils.setViewSize(iconSize, iconSize, textView);

        LatLng position = new LatLng(lat, lon);
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(position);
        markerOption.title("Path").snippet(position.toString());
        markerOption.draggable(false);

        markerOption.icon(BitmapDescriptorFactory.fromView(textView));
        Marker prev = aMap.addMarker(markerOption);
        prev.setObject(index);
        return prev;
    }

    /**
     * Centers first, then applies mapZoom in a second move; it returns false only when there is no
     * map yet.
     */
    private boolean moveCameraTo(LatLng pos)
    {
        if(aMap==null)
            return false;
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(pos));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(mapZoom));
        return true;
    }

    /**
     * Needs aMap to be set, so attach() calls this right after getMap().
     */
    private void setMapListeners()
    {
        // 绑定Marker拖动事件
        aMap.setOnMarkerDragListener(new AMap.OnMarkerDragListener()
        {
            @Override
            public void onMarkerDrag(Marker marker) {
                // The redraw runs under the pathMarkers lock so the list cannot change while its
                // positions are read.
                synchronized (pathMarkers) {
                    redrawTrackLine(pathMarkers, false); // 重画线
                }
            }

            // marker停止拖动的时候回调此方法
            @Override
            public void onMarkerDragEnd(Marker marker) {
                synchronized (pathMarkers) {
                    redrawTrackLine(pathMarkers, false); // 重画线
                }
            }

            // 开始拖动时振动提示
            @Override
            public void onMarkerDragStart(Marker marker) {
                // A 70 ms vibration signals the start of a drag.
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(70);
            }
        });


        // Reapplies the stored heading whenever AMap reports a new location for its own layer.
        aMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener()
        {
            @Override
            public void onMyLocationChange(Location location)
            {
                setHeading(deviceHeading); // 更新方向到地图上
            }
        });

        // Map taps are passed to mapListener as map (GCJ-02) coordinates, without conversion.
        aMap.setOnMapClickListener(new AMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng) // 地圖的點擊事件
            {
                if(mapListener!=null)
                    mapListener.onMapClick(latLng.latitude, latLng.longitude); // 调用坐标捕获函数
            }
        });

        // Forwards the camera's target, zoom and bearing to mapListener on every camera change.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                float heading = carHeading;
                float bearing = aMap.getCameraPosition().bearing;
                LatLng target = aMap.getCameraPosition().target;
                if(mapListener!=null)
                    mapListener.onCameraChange(target.latitude, target.longitude, aMap.getCameraPosition().zoom, aMap.getCameraPosition().bearing);
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition)
            {
            }
        });
    }

    /**
     * Removes the old line, then lists the car position first (when asked for and present) and the
     * markers after it; with no markers no line is drawn, even with a car, so car plus one marker
     * gives a two-point line.
     */
    private void redrawTrackLine(@NonNull List<Marker> listMarkers, boolean needDeviceLocation)
    {
        if(trackLine!=null) {
            trackLine.remove();
            trackLine = null;
        }

        List<LatLng> listPoints = new ArrayList<>();
        if(needDeviceLocation && carMarker!=null) { // 包含车的位置，将其插入到列表中
            listPoints.add(carMarker.getPosition());
        }
        for (Marker mark : listMarkers) { // 将列表中的所有点插入
            listPoints.add(mark.getPosition());
        }

        if(listMarkers.size()==0) {
            trackLine = null;
            return;
        }

        trackLine = aMap.addPolyline(new PolylineOptions()
                        .addAll(listPoints)
                        .width(6) //线的宽度，单位：像素
                        .color(Color.argb(255, 255, 0, 0))
        );
    }

    /**
     * Converts GPS WGS-84 to GCJ-02 so GPS input lines up with the map.
     */
    private LatLng toMapLatLng(double gpsLat, double gpsLon)
    {
        CoordTransform.LatLngPoint loc = new CoordTransform.LatLngPoint(gpsLat, gpsLon);
        loc = CoordTransform.wgsToGcj(loc); // 从GPS坐标转成高德坐标
        LatLng pos = new LatLng(loc.latitude, loc.longitude);
        return pos;
    }

    /**
     * Null input does nothing; otherwise the car marker is removed first, so the car and aircraft
     * are not shown together.
     */
    @Override
    public void showAircraft(AircraftData.AircraftInfo aircraftItem)
    {
        if(aircraftItem==null)
            return;

        clearCarMarker();

        LatLng dronePosition = toMapLatLng(aircraftItem.location.latitude, aircraftItem.location.longitude);
        String t = ViewStyleUtils.formatTime("yyyy-MM-dd HH:mm:ss", aircraftItem.getTime());
        String d = String.format(Locale.ENGLISH, "D:%.1fm", aircraftItem.distance); // 距离
        String h = String.format(Locale.ENGLISH, "H:%.1fm", aircraftItem.height); // 高度

        // Same monitor as clearCarMarker and destroyAircraftMarker, so creating or moving the
        // aircraft marker cannot overlap its removal.
        synchronized (this) {
            if (aircraftMarker == null) {
                float iconSize = iconScale * 0.07f;
                TextView textView = new TextView(context);
                textView.setText(null);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize * 0.32f);
                textView.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
                textView.setPadding(0, 0, 0, 0);
                textView.setTextColor(Color.argb(255, 0, 145, 255));
                textView.setBackgroundResource(R.mipmap.aircraft_icon);

                ViewStyleUtils.setViewSize(iconSize, iconSize, textView);

                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(dronePosition);
                markerOption.anchor(0.5f, 0.5f);
                markerOption.draggable(false);

                markerOption.icon(BitmapDescriptorFactory.fromView(textView));
                aircraftMarker = aMap.addMarker(markerOption);
            } else {
                aircraftMarker.setPosition(dronePosition);
            }

            // Only the time string is used, as the info window title; the window is shown and the
            // camera jumps to the aircraft at mapZoom on every call.
            aircraftMarker.setTitle(t);
            aircraftMarker.showInfoWindow();

            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    dronePosition, mapZoom));
        }
    }

    /**
     * Needs an attached map; the car marker is created on the first usable position and moved
     * after that.
     */
    @Override
    public void updateCarPosition(double lat, double lon, float altitude, float heading)
    {
        if(aMap==null)
            return;

        // Both coordinates must be more than 1e-5 from zero; for example lat 22.5 with lon
        // 0.000005 skips the car update but still runs the circle update below.
        if(Math.abs(lat-0.0f)>0.00001 && Math.abs(lon-0.0f)>0.00001)
        {
            LatLng pos = toMapLatLng(lat, lon);
            if(carMarker==null)
            {
                float iconSize = iconScale * 0.07f;
                String mes = "searchAircraftLatLng: " + iconScale + "  " + iconSize;
                TextView textView = new TextView(context);
                textView.setText(null);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize * 0.32f);
                textView.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
                textView.setPadding(0, 0, 0, 0);
                textView.setTextColor(Color.argb(255, 0, 145, 255));
                textView.setBackgroundResource(R.mipmap.icon_car);

                ViewStyleUtils.setViewSize(iconSize, iconSize, textView);
                Logger.log(mapTag, "setAircraftLatLng  air: %.1f   %.1f  %.1f", iconSize, iconScale, 0.07f);

                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(pos);
                markerOption.anchor(0.5f, 0.5f);
                markerOption.draggable(false);

                markerOption.icon(BitmapDescriptorFactory.fromView(textView));
                carMarker = aMap.addMarker(markerOption);
            }
            else {
                carMarker.setPosition(pos);
            }

            // Stored only; this method does not rotate the marker.
            carHeading = heading;
        }

        // The altitude argument becomes the circle radius, and the circle moves only while
        // deviceLocation is neither zero nor invalid.
        accuracyRadius = altitude; // 地图手机定位精度
        if(!deviceLocation.isZero()) // 定位有效
            if(!deviceLocation.isInvalid())
                updateAccuracyCircle(deviceLocation.latitude, deviceLocation.longitude, accuracyRadius);
    }

    /**
     * Does nothing without a car marker; otherwise links the car marker to deviceLocation, both
     * taken as map coordinates.
     */
    @Override // 画最新车的连线
    public void drawCarLine() {
        if(carMarker==null)
            return;

        if(carLine!=null) {
            carLine.remove();
            carLine = null;
        }

        List<LatLng> lineList = new ArrayList<>();
        lineList.add(carMarker.getPosition());
        lineList.add(new LatLng(deviceLocation.latitude, deviceLocation.longitude));

        carLine = aMap.addPolyline(new PolylineOptions()
                        .addAll(lineList)
                        .width(6) //线的宽度，单位：像素
                        .color(Color.argb(255, 0, 0, 255))
        );
    }

    /**
     * Clears the trail markers, points and indexes, and the shared trackLine, under the carMarkers
     * lock; carMarker is left in place.
     */
    @Override
    public void clearCarMarkers() {
        synchronized (carMarkers){
            for(Marker item : carMarkers){
                item.remove();
            }
            carMarkers.clear();
            carPoints.clear();
            carIndexes.clear();

            if(trackLine!=null){
                trackLine.remove();
                trackLine = null;
            }
        }
    }

    /**
     * Removes every numbered marker and the shared line from the map, then reports a count of 0;
     * trackLine keeps the removed object until the next redraw replaces it.
     */
    @Override
    public void clearPathMarkers()
    {
        synchronized (pathMarkers)
        {
            for(Marker mark : pathMarkers){
                mark.remove();
            }
            pathMarkers.clear();

            if(trackLine!=null){
                trackLine.remove();
            }

            if(mapListener!=null)
                mapListener.onPathCountChanged(pathMarkers.size());
        }
    }

    /**
     * Center is in map coordinates and the radius is in meters; aMap must already be set.
     */
    @Override
    public void updateAccuracyCircle(double lat, double lon, double  accuracyRadius)
    {
        if(accuracyCircle==null)
        {
            accuracyCircle = aMap.addCircle(new CircleOptions()
                    .center(new LatLng(lat, lon))
                    .radius(accuracyRadius)
                    .fillColor(Color.argb(102, 140, 151, 205))
                    .strokeColor(Color.argb(255, 255, 0, 0))
                    .strokeWidth(2));
        }
        else {
            accuracyCircle.setCenter(new LatLng(lat, lon));
            accuracyCircle.setRadius(accuracyRadius);
        }
    }

    /**
     * The flag is kept even with no map, so attach() can apply it through
     * setLocationTracking(locationTracking).
     */
    @Override // 设置手机定位跟踪
    public void setLocationTracking(boolean on)
    {
        locationTracking = on;
        if(aMap!=null) {
            aMap.setMyLocationType(on ? AMap.LOCATION_TYPE_MAP_FOLLOW : AMap.LOCATION_TYPE_LOCATE);
        }
    }

    /**
     * aMap must already be set by attach().
     */
    @Override
    public void setSatelliteMode(boolean isSatelliteMode)
    {
        aMap.setMapType(isSatelliteMode ? AMap.MAP_TYPE_SATELLITE : AMap.MAP_TYPE_NORMAL);
    }

    /**
     * Example: heading 90 with a map bearing of 30 gives a rotation of 360-(90-30) = 300.
     */
    @Override
    public void setHeading(float heading) // 设置手机方向
    {
        deviceHeading = heading;
        if(aMap!=null)
        {
            float mapAngle = aMap.getCameraPosition().bearing;
            aMap.setMyLocationRotateAngle(360-(heading-mapAngle));
        }
    }

    /**
     * i counts every screen point, so only points 0, 6, 12, and so on become markers; 20 points
     * give markers from points 0, 6, 12 and 18.
     */
    @Override // 由屏幕上的轨迹点生成路径，每6个点取一个
    public void setPathFromPoints(List<PointF> list)
    {
        clearPathMarkers();

        String mes = "onlxPathViewTouchEvent list: "+list.size();
        int i = 0;
        for (PointF pt : list)
        {
            if((i++ % 6)!=0)
                continue;
            // Screen pixels are turned into map coordinates by the current projection, so the
            // result depends on the camera at call time.
            LatLng latLon = aMap.getProjection().fromScreenLocation(new Point((int)pt.x, (int)pt.y));
            // Stops as soon as the 6000-marker cap is reached; one redraw follows the loop.
            if(addPathMarker(latLon.latitude, latLon.longitude))
                break;
        }
        redrawTrackLine(pathMarkers, false);
    }

    /**
     * Walks the path in groups of up to three markers starting at j = 0, 3, 6, and so on, each
     * point converted to WGS-84; with 7 markers the groups are [0,1,2], [3,4,5], [6].
     */
    @Override
    public int traversePath(int repeatCount, @NonNull MapCallbacks.PathCallback callback) {
        // The callback runs while this lock is held, so other threads cannot edit the path until
        // the traversal ends.
        synchronized (pathMarkers) {
            int markCount = pathMarkers.size();
            // A repeatCount of 0 or less still runs one pass; the return value is the marker
            // count, not the number of callbacks.
            for (int i = 0; i < Math.max(1, repeatCount); ++i) {
                for (int j = 0; j < markCount; j+=3) {
                    CoordTransform.LatLngPoint first = toCoordPoint(toMapCoordinate(pathMarkers.get(j).getPosition()));
                    CoordTransform.LatLngPoint[] track = new CoordTransform.LatLngPoint[]{first};
                    if (j + 2 < markCount)
                        track = new CoordTransform.LatLngPoint[]{first,
                                toCoordPoint(toMapCoordinate(pathMarkers.get(j + 1).getPosition())),
                                toCoordPoint(toMapCoordinate(pathMarkers.get(j + 2).getPosition()))};
                    else if((j + 1) < markCount){
                        track = new CoordTransform.LatLngPoint[]{first,
                                toCoordPoint(toMapCoordinate(pathMarkers.get(j + 1).getPosition()))};
                    }
                    callback.onPoints(j, markCount, track);
                }
            }
            return markCount;
        }
    }

    /**
     * Returns 1 if the downloaded-city list holds a city with this code, 0 if it does not, and -1
     * when there is no offline manager.
     */
    public int getCityDownloadState(String cityCode)
    {
        if(offlineMapManager==null)
            return -1; // 未初始化

        List<OfflineMapCity> downloadList = offlineMapManager.getDownloadOfflineMapCityList();

        int state = 0; // 0为未下载，1为已下载，-1为未初始化
        boolean exists = false;
        for(OfflineMapCity offMap : downloadList)
        {
            if(offMap.getCode().equals(cityCode)) { // 已下载
                exists = true;
                break;
            }
        }

        if(exists) {
            state = 1;
        }
        else {
            state = 0;
        }

        return state;
    }

    /**
     * Input points are used as map coordinates without conversion; every point is added with no
     * 6000 cap and no count callback, followed by one redraw.
     */
    public void drawPathPoints(List<CoordTransform.LatLngPoint> inputLocations)
    {
        for(CoordTransform.LatLngPoint coord : inputLocations){
            pathMarkers.add(createNumberedMarker(coord.latitude, coord.longitude, (int) pathMarkers.size()));
        }
        redrawTrackLine(pathMarkers, false);

        String mes = "darwChinaMap : "+inputLocations.size();
    }

    // 从GPS坐标转换成GCJ-02坐标
    public LatLng gpsToGcj(LatLng latLng) {
        double lon = latLng.longitude;
        double lat = latLng.latitude;
        double latitude;
        double longitude;
        // Both offset functions take (longitude, latitude) in that order, here shifted by -105 and
        // -35.
        double dLat = offsetLat(lon - 105.0, lat - 35.0);
        double dLon = offsetLng(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        // magic depends only on the sine of the latitude, so both scale factors below change with
        // latitude.
        magic = 1 - 0.006693421622965943 * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Turns the two polynomial offsets into degree changes by dividing by latitude-dependent
        // lengths; the longitude one also scales by cos(latitude).
        dLat = (dLat * 180.0) / (6335552.717000426 / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (6378245.0 / sqrtMagic * Math.cos(radLat) * pi);
        // The same small constant is added to both results after the offsets.
        latitude = lat + dLat + 0.000011;
        longitude = lon + dLon + 0.000011;
        return new LatLng(latitude, longitude);
    }

    /**
     * Uses AMap's own converter with GPS as the source type; context must already be set by
     * create().
     */
    public LatLng convertFromGps(LatLng gpsCoord){
        CoordinateConverter converter = new CoordinateConverter(context);
        converter.from(CoordinateConverter.CoordType.GPS); // 设置原坐标的坐标系
        converter.coord(gpsCoord); // 设置原坐标
        return converter.convert();
    }

    /**
     * Polynomial with sine terms over the shifted coordinates; the parameter order is (lon, lat).
     */
    public double offsetLat(double lon, double lat)
    {
        return -100.0 + 2.0 * lon + 3.0 * lat + 0.2 * lat * lat +
                0.1 * lon * lat + 0.2 * Math.sqrt(Math.abs(lon)) +
                (20.0 * Math.sin(6.0 * lon * pi) + 20.0 * Math.sin(2.0 * lon * pi)) * 2.0 / 3.0 +
                (20.0 * Math.sin(lat * pi) + 40.0 * Math.sin(lat / 3.0 * pi)) * 2.0 / 3.0 +
                (160.0 * Math.sin(lat / 12.0 * pi) + 320 * Math.sin(lat * pi / 30.0)) * 2.0 / 3.0;
    }

    /**
     * Same form as offsetLat, but its sine terms depend only on lon.
     */
    public double offsetLng(double lon, double lat)
    {
        return 300.0 + lon + 2.0 * lat + 0.1 * lon * lon
                + 0.1 * lon * lat + 0.1 * Math.sqrt(Math.abs(lon)) +
                (20.0 * Math.sin(6.0 * lon * pi) + 20.0 * Math.sin(2.0 * lon * pi)) * 2.0 / 3.0 +
                (20.0 * Math.sin(lon * pi) + 40.0 * Math.sin(lon / 3.0 * pi)) * 2.0 / 3.0 +
                (150.0 * Math.sin(lon / 12.0 * pi) + 300.0 * Math.sin(lon / 30.0 * pi)) * 2.0 / 3.0;
    }

    /**
     * Hides the info window before removing the marker, under the same monitor as showAircraft.
     */
    @Override
    public void clearCarMarker() {
        synchronized (this){
            if(carMarker!=null){
                carMarker.hideInfoWindow();
                carMarker.remove();
                carMarker = null;
            }
        }
    }

    /**
     * Unlike addPathMarker, this redraws the line after each point; it returns true once 6000
     * markers exist.
     */
    @Override
    public boolean addPathPoint(double latitude, double longitude) {
        synchronized (pathMarkers) {
            int MAX_TRACK_COUNT = 6000;
            if (pathMarkers.size() < MAX_TRACK_COUNT) {
                pathMarkers.add(createNumberedMarker(latitude, longitude, (int) pathMarkers.size()));

                redrawTrackLine(pathMarkers, false);
            }
        }

        if(mapListener!=null)
            mapListener.onPathCountChanged(pathMarkers.size());
        return pathMarkers.size()>=6000;
    }

    /**
     * Example: the first call adds the start icon (size 0), the second adds the car icon (size 1),
     * and later calls move marker 1; every call appends a point and index, and the trail is drawn
     * once there are two points.
     */
    @Override
    public boolean addCarPoint(double gpsLat, double gpsLon, int index)
    {
        synchronized (carMarkers)
        {
            LatLng mapLatLon = toMapLatLng(gpsLat, gpsLon);
            if(carMarkers.size()<2) { // 第一次和第二次，创建最新的赛车位置
                carMarkers.add(createCarMarker(mapLatLon.latitude, mapLatLon.longitude,
                        carMarkers.size()==1 ? R.mipmap.icon_car : R.mipmap.icon_start_path));
            }
            else {
                carMarkers.get(1).setPosition(mapLatLon);
            }

            carPoints.add(mapLatLon);
            carIndexes.add(index); // 添加该点的索引

            String mes = "addMarkerAndUpLineCar: "+carPoints.size();
            Polyline pl = trackLine;
            if(trackLine!=null) {
                trackLine.remove();
                trackLine = null;
            }
            trackLine = carPoints.size()<2 ? null :
                    aMap.addPolyline(new PolylineOptions()
                            .addAll(carPoints)
                            .width(12) //线的宽度，单位：像素
                            .color(0xCC00A96F)
                            .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                    );
        }
        // True only after both the start and the car marker exist.
        return (carMarkers.size()<2 ? false : true); // 当车的点大于等于两个时才返回true
    }

    /**
     * Creates only the start marker and never the car marker, so it returns true only when
     * addCarPoint already made two markers.
     */
    @Override
    public boolean addCarStartPoint(double gpsLat, double gpsLon, int index)
    {
        synchronized (carMarkers)
        {
            LatLng mapLatLon = toMapLatLng(gpsLat, gpsLon);
            if(carMarkers.size()<1) { // 第一次，创建起点标记
                carMarkers.add(createCarMarker(mapLatLon.latitude, mapLatLon.longitude,
                        R.mipmap.icon_start_path));
            }

            carPoints.add(mapLatLon);
            carIndexes.add(index); // 添加该点的索引

            String mes = "addMarkerAndUpLineCar: "+carPoints.size();
            Polyline pl = trackLine;
            if(trackLine!=null) {
                trackLine.remove();
                trackLine = null;
            }
            trackLine = carPoints.size()<2 ? null :
                    aMap.addPolyline(new PolylineOptions()
                            .addAll(carPoints)
                            .width(12) //线的宽度，单位：像素
                            .color(0xCC00A96F)
                            .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                    );
        }
        return (carMarkers.size()<2 ? false : true); // 当车的点大于等于两个时才返回true
    }

    /**
     * Public wrapper that puts the car position at the head of the path line.
     */
    @Override
    public void drawTrackLine() {
        redrawTrackLine(pathMarkers, true); // 重画线
    }

    /**
     * A null root does nothing, including no location stop; otherwise the view is removed, both
     * markers are dropped, and location is turned off at the client and on the map.
     */
    @Override
    public void detach(ViewGroup root) {
        if(root==null)
            return;
        root.removeView(mapView);

        if(carMarker!=null){
            carMarker.remove();
            carMarker = null;
        }
        if(aircraftMarker!=null){
            aircraftMarker.remove();
            aircraftMarker = null;
        }

        if(locationSource!=null)
            locationSource.deactivate();

        if(locationClient != null)
            locationClient.stopLocation();

        if(aMap != null){
            aMap.setLocationSource(null);
            aMap.setMyLocationEnabled(false);
        }
    }

    /**
     * Converts the stored map-coordinate fix back to WGS-84 under the same lock the listener
     * writes with.
     */
    @Override
    public CoordTransform.LatLngPoint getLocation()
    {
        synchronized (deviceLocation) {
            return CoordTransform.gcjToWgs(new CoordTransform.LatLngPoint(deviceLocation.latitude, deviceLocation.longitude));
        }
    }

    /**
     * Returns null for an index outside 0..size-1; otherwise the marker position as WGS-84.
     */
    @Override
    public CoordTransform.LatLngPoint getPathPoint(int index)
    {
        synchronized (pathMarkers)
        {
            if(index<0 || index>=pathMarkers.size())
                return null;

            CoordTransform.LatLngPoint loc = toCoordPoint(toMapCoordinate(pathMarkers.get(index).getPosition()));
            return loc;
        }
    }

    @Override
    public FrameLayout getMapView() {
        return mapView;
    }

    @Override
    public int getCarPointCount() {
        return carPoints.size();
    }

    @Override
    public int getPathPointCount() {
        return pathMarkers.size();
    }

    /**
     * Needs create() first, since mapView comes from there.
     */
    @Override
    public void attach(@NonNull ViewGroup root, float iconScale)
    {
        float unitSize = 70.0f;
        // Removing before adding keeps a second attach to the same root from adding the view
        // twice.
        root.removeView(mapView);
        root.addView(mapView);
        this.iconScale = iconScale;
        mLastLocationTime = 0;

        // Example: iconScale 1242 gives a 70 px dot with a 10 px white border and a 35 px corner
        // radius.
        float iconSize = iconScale * unitSize / 1242.0f;

        TextView textView = new TextView(context);
        textView.setText(null);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize * 0.32f);
        textView.setTextColor(0);
        ViewStyleUtils.setCircleBackground(0xFF057CFF, (int)(iconSize * 10 / unitSize), 0xFFFFFFFF, iconSize / 2, textView);

        ViewStyleUtils.setViewSize(iconSize, iconSize, textView);

        myLocationStyle = new MyLocationStyle(); //初始化定位蓝点样式类
        myLocationStyle.strokeWidth(0);
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromView(textView));
        myLocationStyle.anchor(0.5f,0.5f);
        myLocationStyle.interval(10*1000); //设置连续定位模式下的定位间隔，单位为毫秒。

        // Overridden just below by setLocationTracking with the stored tracking flag.
        myLocationStyle.myLocationType(AMap.LOCATION_TYPE_MAP_FOLLOW);

        // aMap must be set before setMapListeners and every other map call below.
        aMap = mapView.getMap();
        setMapListeners();
        //设置定位蓝点的Style
        aMap.setMyLocationStyle(myLocationStyle);

        aMap.setLocationSource(locationSource);// 设置定位监听
        // Turning the layer on makes AMap call locationSource.activate(), which starts the
        // location client.
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false则表现为不显示并且定位不被触发

        setSatelliteMode(false); // 非卫星模式
        setLocationTracking(locationTracking);

        uiSettings = aMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false); //设置默认定位按钮是否显示
        uiSettings.setZoomControlsEnabled(false); // 设置缩放控件控制是否显示
        uiSettings.setCompassEnabled(false);// 不显示指南针
        uiSettings.setScaleControlsEnabled(false); //不显示比例尺
        uiSettings.setLogoPosition(2); // 设置logo位置

        aMap.moveCamera(CameraUpdateFactory.zoomTo(mapZoom));
    }

    /**
     * Returns false without a map or a live car marker.
     */
    @Override
    public boolean moveToCar() {
        if(aMap==null || carMarker==null)
            return false;
        return moveCameraTo(carMarker.getPosition());
    }

    /**
     * The stored fix is already in map coordinates, so it is used without conversion; a zero
     * location returns false.
     */
    @Override
    public boolean moveToDevice() {
        synchronized (deviceLocation){
            if (aMap == null || deviceLocation.isZero())
                return false;

            LatLng mapLatLon = new LatLng(deviceLocation.latitude, deviceLocation.longitude);
            moveCameraTo(mapLatLon);
            return true;
        }
    }

    /**
     * The last trail point is already in map coordinates.
     */
    @Override
    public boolean moveToLastCarPoint() {
        if(carPoints.size()<1 || aMap==null)
            return false;
        LatLng pos = carPoints.get(carPoints.size()-1);
        return moveCameraTo(pos);
    }

    /**
     * Returns false until showAircraft has created the marker.
     */
    @Override
    public boolean moveToAircraft() {
        if(aMap==null || aircraftMarker==null)
            return false;
        return moveCameraTo(aircraftMarker.getPosition());
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Keeps the application context for later view and client creation, while the map view itself
     * is built with the passed context.
     */
    @Override
    public void create(Context context, Bundle savedInstanceState)
    {
        this.context = context.getApplicationContext();
        mapView = new TextureMapView(context);
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void destroy() {
        mapView.onDestroy();
    }

    /**
     * Stopping the client here, and starting it again in resume(), keeps location off while the
     * view is paused.
     */
    @Override
    public void pause()
    {
        mapView.onPause();

        // 进入后台时停止定位
        if(locationClient!=null)
            locationClient.stopLocation();
    }

    @Override
    public void resume()
    {
        mapView.onResume();
        if(locationClient!=null)
            locationClient.startLocation();
    }

    @Override
    public void saveState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {

    }

    /**
     * Hides, removes and destroys the marker under the same monitor as showAircraft, so the next
     * showAircraft builds a new one.
     */
    @Override
    public void destroyAircraftMarker() {
        synchronized (this) {
            if (aircraftMarker != null) {
                aircraftMarker.hideInfoWindow();
                aircraftMarker.remove();
                aircraftMarker.destroy();
                aircraftMarker = null;
            }
        }
    }
}
