/*
 * Runs the control screen: it connects to the first car a scan finds, turns each frame from the
 * car into dashboard values, and sends the lights and RC commands that the dashboard's buttons ask
 * for. BleConnectionManager calls back through onStateChanged, onDataReceived and
 * onDeviceListChanged. The dashboard reports through onThemeEvent, whose return value is the
 * selection the pressed button shows. Telemetry lands in lxMjxCarPro.mState and is copied into the
 * shared lxTheme.themeState, which also adds up distance between frames. While a ride is recorded,
 * each frame with gpsFix set adds a point to record and to the map track. Closing the ride saves
 * the file, adds it to the history totals and opens the ride-end window.
 */
package com.activity.ctrl;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.TextView;

import com.activity.ActBasic;
import com.elbelix.ThemeEvent;
import com.elbelix.ThemeState;
import com.elbelix.lxStandardTheme;
import com.elbelix.lxTheme;
import com.lxPro.lxMjxCarPro;
import com.lxPro.lxMjxCarPro.Record;
import com.lxView.lxPromitView;
import com.mjx.blecar.R;
import com.zenvirex.lxBasicWds;
import com.zenvirex.lxSetUpWds;
import com.zenvirex.lxTimeInFoWds;

import java.util.Date;
import java.util.Locale;

import unnamed.AircraftMapView;
import unnamed.BleConnectionManager;
import unnamed.BleConnectionManager.BleDevice;
import unnamed.BleConnectionManager.ConnectState;
import unnamed.MapCallbacks;
import unnamed.ViewFactory;
import unnamed.ViewStyleUtils;

/**
 * The control screen: the dashboard with its map, the settings panel and the ride-end window,
 * joined to the car over BleConnectionManager. A back press here leaves the app after a second one.
 */
public class ActCtrl extends ActBasic implements lxTheme.ThemeListener, lxSetUpWds.SetUpListener,
        lxBasicWds.Listener, BleConnectionManager.StateListener, BleConnectionManager.DataListener,
        BleConnectionManager.DeviceListListener, MapCallbacks.MapListener {
    /**
     * One manager shared by the whole app; onCreate installs this activity as all three of its
     * listeners.
     */
    private final BleConnectionManager ble = BleConnectionManager.getInstance();
    /**
     * Shared protocol object: each parse overwrites its mState or mDevInFo, so they always hold
     * the latest frame of each kind.
     */
    private final lxMjxCarPro carPro = lxMjxCarPro.getInstance();
    private final AircraftMapView map = new AircraftMapView();

    /**
     * The three windows are built in onLayoutCreated and stay null until then.
     */
    private lxStandardTheme theme = null;
    private lxSetUpWds setUp = null;
    private lxTimeInFoWds timeInFo = null;

    /**
     * SystemClock.elapsedRealtime of the previous telemetry frame. 0 means there is none yet, so
     * the next frame adds no distance.
     */
    private long lastFrameTime = 0;
    /**
     * Non-null only while a ride is being recorded; toggleRecord creates it and closes it.
     */
    private Record record = null;
    /**
     * The last non-empty address the map reported with a valid location. It is written into the
     * ride file's header when a ride is closed.
     */
    private String region = "";

    /** Hides the prompt on either button: the help and battery texts. */
    private final lxPromitView.Listener closePrompt = new lxPromitView.Listener() {
        @Override
        public void onResult(lxPromitView view, lxPromitView.Result result) {
            view.hide();
        }

        @Override
        public void onSetupText(lxPromitView view, TextView okButton) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        tag = "ActCtrl";
        doubleBackExit = true;
        super.onCreate(savedInstanceState);

        // The listeners are set right after init, so later callbacks reach this activity. A newer
        // instance that sets them replaces the older instance's.
        ble.init(this);
        ble.stateListener = this;
        ble.dataListener = this;
        ble.deviceListListener = this;
        requestLocationPermission(true);
        // Only a disabled adapter is switched on; any other result of checkBluetoothState leaves
        // it alone.
        if (ble.checkBluetoothState() == BleConnectionManager.CODE_DISABLED) {
            ble.enableBluetooth();
        }
        // After a recreate the car may still be connected.
        onStateChanged(ble.getState(), null);
        // Starts a scan and at once tries any car already in the device list.
        scanForCars();
    }

    @Override
    public void onLayoutCreated() {
        // Container 0 holds the dashboard, 1 the settings panel and 2 the ride-end window;
        // onSizeChanged gives each of them the full area.
        theme = new lxStandardTheme(this);
        getContainerView(0).addView(theme);
        setUp = new lxSetUpWds(this);
        setUp.listener = this;
        getContainerView(1).addView(setUp);
        timeInFo = new lxTimeInFoWds(this);
        getContainerView(2).addView(timeInFo);

        map.create(this, null);
        map.mapListener = this;
        // The map lives inside the dashboard's map view and is sized by the shorter side of the
        // screen.
        map.attach(theme.getMapView(), Math.min(getScreenWidth(), getScreenHeight()));

        theme.listener = this;
        theme.setCarPro(true, carPro);
        // The time mode is read from the settings panel's stored choice through its static
        // getTimeMode.
        theme.setTimeMode(lxSetUpWds.getTimeMode());
        theme.showDefaultState();
    }

    @Override
    public void onSizeChanged(float width, float height) {
        ViewFactory.setFrame(0, 0, width, height, theme);
        ViewFactory.setFrame(0, 0, width, height, setUp);
        ViewFactory.setFrame(0, 0, width, height, timeInFo);
    }

    @Override
    public void onResume() {
        super.onResume();
        map.resume();
        theme.startUpdate();
    }

    @Override
    public void onPause() {
        // Pause runs onResume's steps in reverse: the dashboard stops before the map, and the base
        // class goes last.
        theme.stopUpdate();
        map.pause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        map.saveState(outState);
    }

    @Override
    public void onDestroy() {
        // Each listener is cleared only if it still points here. An instance destroyed after a
        // recreate therefore doesn't unhook the new instance that replaced it.
        if (ble.stateListener == this) ble.stateListener = null;
        if (ble.dataListener == this) ble.dataListener = null;
        if (ble.deviceListListener == this) ble.deviceListListener = null;
        // Leaving the app closes the link; a recreate keeps it.
        if (isFinishing()) {
            ble.stopScan();
            ble.disconnect();
        }
        // The map is detached from the dashboard view before it is destroyed.
        map.detach(theme.getMapView());
        map.destroy();
        super.onDestroy();
    }

    /** Scans again and connects to the first car found while none is connected. */
    private void scanForCars() {
        // Any running scan is stopped before a new one starts. The device list is then checked at
        // once instead of waiting for a scan result.
        ble.stopScan();
        ble.startScan();
        onDeviceListChanged();
    }

    @Override
    public void onDeviceListChanged() {
        // Only a link that is disconnected or was never started (Nil) may be replaced; in any
        // other state the call returns without connecting.
        if (ble.getState() != ConnectState.DisCneted && ble.getState() != ConnectState.Nil) return;
        BleDevice first;
        // The emptiness check and the read of the first entry happen under the list's lock, so
        // both see the same contents. The connect itself runs after the lock is released.
        synchronized (ble.devices) {
            if (ble.devices.isEmpty()) return;
            first = ble.devices.get(0);
        }
        ble.connectDevice(first);
    }

    @Override
    public void onStateChanged(ConnectState state, BleDevice dev) {
        // On connect, the car's address is noted for the statistics' car count. On any other
        // state, lastFrameTime is cleared so the gap until the next frame adds no distance.
        boolean connected = state == ConnectState.Cneted;
        if (connected) carPro.noteCar(ble.getConnectedAddress());
        else lastFrameTime = 0;
        // The shared state is marked valid only while connected. It is pushed to the dashboard at
        // once, without waiting for telemetry.
        ThemeState ts = lxTheme.themeState;
        ts.valid = connected;
        theme.setBleConnected(connected);
        // A car without the write channel shows failed until a car connects.
        if (connected || state == ConnectState.NoChChanl) theme.setBleResult(connected);
        theme.updateState(ts);
    }

    @Override
    public void onDataReceived(byte[] data) {
        // parse returns -1 for a refused frame, which neither branch matches, so such frames are
        // dropped.
        int type = carPro.parse(data);
        if (type == lxMjxCarPro.TYPE_DEV_INFO) {
            setUp.updateBatteryTime(carPro);
        } else if (type == lxMjxCarPro.TYPE_STATE) {
            onTelemetry(carPro.mState);
        }
    }

    /**
     * Copies one telemetry frame to the dashboard and, when gpsFix is set, to the map and the
     * running ride.
     */
    private void onTelemetry(lxMjxCarPro.State s) {
        ThemeState ts = lxTheme.themeState;
        long now = SystemClock.elapsedRealtime();
        // Speed in km/h times elapsed ms divided by 3,600,000 gives km: 36 km/h for 1000 ms adds
        // 0.01 km. The first frame after a connect only sets the time.
        if (lastFrameTime > 0) ts.distance += s.speed * (now - lastFrameTime) / 3600000.0;
        lastFrameTime = now;
        ts.speed = s.speed;
        // maxSpeed only grows here; ThemeState.reset is what starts it again.
        ts.maxSpeed = Math.max(ts.maxSpeed, s.speed);
        // valid follows the live link, not the frame, so a frame handled after a disconnect is
        // shown as not valid.
        ts.valid = ble.isConnected();
        theme.updateState(ts);
        theme.setBattery(s.battery);
        theme.setThrottle(s.throttle);
        theme.setTurn(s.turn);
        theme.setLamOnOff(s.lights);
        theme.setRcOnOff(s.rcCtrl);
        theme.setGpsState(s.gpsFix, s.satellites, s.gpsGood);
        // The stopwatch runs only while the car reports a speed above zero.
        theme.setTimeOnOff(s.speed > 0);
        // Without gpsFix, the map and the ride get nothing; speed and distance above are still
        // updated.
        if (!s.gpsFix) return;
        map.updateCarPosition(s.latitude, s.longitude, 0, 0);
        if (record != null) {
            record.addPoint(System.currentTimeMillis(), s.latitude, s.longitude, s.speed, ts.distance);
            // The marker index is the point's place in the ride's list, counted from 0. ActRecMap
            // uses the same numbering when it redraws a saved ride.
            map.addCarPoint(s.latitude, s.longitude, record.getPoints().size() - 1);
        }
    }

    /** Writes a lights or RC command; the new state when it went out, the old one otherwise. */
    private boolean sendCommand(int command, boolean current) {
        // Example: the lights are on and the button is pressed with current true, so next is false
        // and the off command goes out. Only a writeData result of 1 makes the button show off;
        // any other result leaves it on.
        boolean next = !current;
        return ble.writeData(lxMjxCarPro.command(command, next), 0) == 1 ? next : current;
    }

    private void showSetUp() {
        String name = ble.getConnectedName();
        // The panel shows "--" when the link has no device name.
        setUp.show(TextUtils.isEmpty(name) ? "--" : name, R.string.wds_SetUpDial_Standard);
    }

    /** Starts a ride record (it needs the storage permission) or closes the one running. */
    private boolean toggleRecord(boolean recording) {
        if (!recording) {
            // Without the storage permission (any result but 1), no ride starts, and false leaves
            // the record button unselected.
            if (requestStoragePermission(true) != 1) return false;
            // Record parses the name before the suffix as yyyyMMddHHmmssSS to get the ride's
            // start. lxStatistics finds a day's rides by the name's first eight digits.
            String name = stampFormat.format(new Date()) + lxMjxCarPro.RECORD_SUFFIX;
            record = new Record(lxMjxCarPro.getUserRecordFolder(this) + name, true);
            // Markers from any earlier track are removed, so the new ride starts on an empty map.
            map.clearCarMarkers();
            setUp.setRecState(true);
            return true;
        }
        // Closing stores the region in the header, writes the file, adds the ride to the totals
        // and shows its figures in the ride-end window. record is then dropped, so telemetry stops
        // adding points.
        if (record != null) {
            record.setRegion(region);
            record.save();
            carPro.mStatis.addRecord(record);
            timeInFo.showStats(record.getTotalTms(), record.getTotalDist(), record.getMaxSpeed(), record.getAvgSpeed(), this);
            record = null;
        }
        // Returning false unselects the record button whether or not a ride was open.
        setUp.setRecState(false);
        return false;
    }

    /**
     * The returned value becomes the pressed button's selection: true keeps it pressed, false
     * releases it. Events not handled here keep the selection the button reported.
     */
    @Override
    public boolean onThemeEvent(lxTheme t, boolean selected, ThemeEvent event) {
        switch (event) {
            case eBtnEvLam:
                return sendCommand(lxMjxCarPro.CMD_LIGHTS, selected);
            case eBtnEvRcl:
                return sendCommand(lxMjxCarPro.CMD_RC, selected);
            case eBtnEvSet:
            case eBtnEvBat:
                showSetUp();
                return false;
            case eBtnEvMct:
                ViewStyleUtils.launchActivity(this, ActMyCenter.class, null);
                return false;
            case eBtnEvBle:
                if (ble.isConnected()) ble.disconnect();
                else scanForCars();
                return false;
            case eBtnEvGps:
                requestLocationPermission(true);
                return false;
            case eMapType0:
            case eMapType1:
                // eMapType1 picks the satellite map and eMapType0 the other one; true keeps the
                // chosen type's button pressed.
                map.setSatelliteMode(event == ThemeEvent.eMapType1);
                return true;
            case eMapReDef:
                map.moveToDevice();
                return false;
            case eMapReCar:
                map.moveToCar();
                return false;
            case eMapRecod:
                return toggleRecord(selected);
            case eTimColse:
                // The stopwatch's own figures go into the same window that shows a closed ride.
                timeInFo.showStats(theme.getTimePtsTms(), theme.getTimeTolDist(), theme.getTimeMaxSp(), theme.getTimeAvgSp(), this);
                return false;
            case eAvgSpErr:
                ViewStyleUtils.showMessage(this, getString(R.string.ShowMsg_AvgSpErr));
                return false;
            default:
                return selected;
        }
    }

    @Override
    public void onMapShow(lxTheme t) {
        map.moveToDevice();
    }

    @Override
    public void onClosed(lxBasicWds wds) {
        // Called when a window shown with this as its listener closes, such as the ride-end
        // window; the dashboard's time view closes with it.
        theme.closeTime();
    }

    private void showText(String text) {
        getPromptView().show(getString(R.string.promitview_title), text,
                getString(R.string.promitview_cancel), getString(R.string.promitview_determine), -1, closePrompt);
    }

    /**
     * 3725 s gives 1 h (3725 / 3600) and 2 min (3725 / 60 = 62, and 62 % 60 = 2); leftover seconds
     * are dropped.
     */
    private String hoursMinutes(long seconds) {
        return String.format(Locale.ENGLISH, "%d%s %d%s", seconds / 3600, getString(R.string.time_H),
                seconds / 60 % 60, getString(R.string.time_M));
    }

    @Override
    public void onAction(lxSetUpWds panel, lxSetUpWds.SetUpAction action) {
        switch (action) {
            case TimeMode:
                // The mode is read back from the panel's stored choice, not passed with the
                // action.
                theme.setTimeMode(lxSetUpWds.getTimeMode());
                break;
            case SwUnit:
                // A unit change only needs a redraw, because ThemeState.convertSpeed reads the
                // unit each time it is called.
                theme.refreshData();
                break;
            case Language:
                setLocaleAndRecreate(panel.getLanguageSel(), true);
                break;
            case Help:
                showText(getString(R.string.help_SetUp));
                break;
            case TimeHelp:
                showText(getString(R.string.help_Time));
                break;
            case UnitHelp:
                showText(getString(R.string.help_Unit));
                break;
            case BatHelp:
                showText(getString(R.string.help_Bat));
                break;
            case BleName:
                // A new scan starts. A car that is still connected is kept, because
                // onDeviceListChanged connects only while disconnected.
                scanForCars();
                break;
            case Battery:
                // Both times come from the last device-info frame and are zero until one arrives.
                showText(getString(R.string.promit_BatteryInfo, hoursMinutes(carPro.mDevInFo.batTms), hoursMinutes(carPro.mDevInFo.optTms)));
                break;
            default:
                break;
        }
    }

    @Override
    public void onFirstLocation() {
        // The phone's first location centres the map on the phone.
        map.moveToDevice();
    }

    @Override
    public void onLocationUpdate(double latitude, double longitude, boolean valid, String address) {
        // Invalid locations and empty addresses leave region as it was, so a ride keeps the last
        // real address.
        if (valid && !TextUtils.isEmpty(address)) region = address;
    }
}
