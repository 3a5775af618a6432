/*
 * Drives the ActCtrl dashboard against a CarStandIn car that advertises, accepts a link, takes
 * commands and sends telemetry, and checks what the screen shows at each step. freshPhone runs
 * before every test because BleConnectionManager is a process-wide singleton whose fields would
 * otherwise carry one test's connection into the next; ActMyCenterTest reuses it for the same
 * reason. Tests call start() only after the car advertises, so the activity's scan can find it.
 * tearDown destroys whatever screen start() left behind, so its registrations end before the next
 * test.
 */
package com.activity.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.elbelix.lxStandardTheme;
import com.elbelix.lxTheme;
import com.lxView.lxImg;
import com.mjx.blecar.R;
import com.velneRia.lxTextImg;
import com.zenvirex.lxSetUpWds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AircraftMapView;
import unnamed.BleConnectionManager;
import unnamed.CarStandIn;
import unnamed.CoordTransform;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w866dp-h400dp-land-mdpi")
public class ActCtrlTest {
    /**
     * Address of the car the tests connect to; the header test advertises under a different
     * address.
     */
    static final String CAR = "C0:FF:EE:00:00:01";
    final Application app = RuntimeEnvironment.getApplication();
    final BleConnectionManager ble = BleConnectionManager.getInstance();
    ActivityController<ActCtrl> controller;
    ActCtrl act;

    /** A phone where the app may locate, and a new app process: the singletons start afresh. */
    public static void freshPhone(Application app) {
        // Granted before any activity is built, so the screens created afterwards already hold
        // these permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BleConnectionManager ble = BleConnectionManager.getInstance();
        // Clears the singleton's link objects by field name; ReflectionHelpers.setField throws on
        // a missing field, so these names must follow BleConnectionManager.
        for (String name : new String[]{"gatt", "scanner", "currentDevice", "dataCharacteristic", "notifyCharacteristic"}) {
            ReflectionHelpers.setField(ble, name, null);
        }
        // Puts the manager back to disconnected, not scanning and without auto-reconnect, the
        // state a new process would start in.
        ReflectionHelpers.setField(ble, "state", BleConnectionManager.ConnectState.DisCneted);
        ReflectionHelpers.setField(ble, "scanning", false);
        ReflectionHelpers.setField(ble, "autoReconnect", false);
        ReflectionHelpers.setField(ble, "characteristicFound", false);
        // Forgets devices found by earlier scans, so a test sees only the cars it advertises
        // itself.
        ble.devices.clear();
        // The theme state is static as well; distance is zeroed on top of reset().
        lxTheme.themeState.reset();
        lxTheme.themeState.distance = 0;
        lxSetUpWds.setTimeMode(app, 0);
        // Runs anything the resets posted to the main thread before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() {
        freshPhone(app);
    }

    @After
    public void tearDown() {
        // Takes the screen through pause, stop and destroy so what it registered is released;
        // tests that destroy it themselves set controller to null so this does not run a second
        // time.
        if (controller != null) controller.pause().stop().destroy();
    }

    ActCtrl start() {
        // setup() runs create, start, resume and makes the activity visible before returning.
        controller = Robolectric.buildActivity(ActCtrl.class).setup();
        act = controller.get();
        return act;
    }

    /**
     * The generic result is cast at the call site, so a wrong expected type fails there with
     * ClassCastException.
     */
    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    lxStandardTheme theme() {
        return field(act, "theme");
    }

    /**
     * Returns the resource id the ImageView's drawable was made from, so digit and icon images can
     * be compared with mipmap ids.
     */
    static int image(Object theme, String view) {
        ImageView iv = field(theme, view);
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    /**
     * The car advertises before start() so the scan can see it; accept() must report a completed
     * link and the manager must agree.
     */
    CarStandIn connectedCar() {
        CarStandIn car = new CarStandIn(app, CAR, "RC car", true, true);
        car.advertise();
        start();
        assertTrue(car.accept());
        assertTrue(ble.isConnected());
        return car;
    }

    @Test
    public void connectsToTheAdvertisingCarAndShowsItsTelemetry() {
        CarStandIn car = connectedCar();
        assertTrue(field(theme(), "bleConnected"));
        // Each field is set on the car's state, sent with sendTelemetry, then checked on its own
        // widget.
        car.state.speed = 42.4;
        car.state.battery = 6;
        car.state.lights = true;
        car.state.gpsFix = true;
        car.state.gpsGood = false;
        car.state.satellites = 5;
        car.state.latitude = 22.5431;
        car.state.longitude = 114.0579;
        car.sendTelemetry();

        lxStandardTheme theme = theme();
        // Speed 42.4 is expected as the digit images nb_2 and nb_4, and battery 6 as battery0_6.
        assertEquals(R.mipmap.nb_2, image(theme, "speedDigit1"));
        assertEquals(R.mipmap.nb_4, image(theme, "speedDigit2"));
        assertEquals(R.mipmap.battery0_6, image(theme, "batteryIcon"));
        assertTrue(((lxImg) field(theme, "lam")).getSel());
        lxTextImg gps = field(theme, "gps");
        // A fix that is not good gives the GPS indicator state index 1 and a dimmed alpha of 0.2.
        assertEquals(1, gps.getStateIndex());
        assertEquals(0.2f, gps.getAlpha(), 1e-6);

        AircraftMapView map = field(act, "map");
        // The car's position is converted with wgsToGcj before comparing, because the marker is
        // placed in map coordinates; any marker within 1e-9 degrees passes.
        CoordTransform.LatLngPoint expected = CoordTransform.wgsToGcj(new CoordTransform.LatLngPoint(22.5431, 114.0579));
        boolean onMap = false;
        for (Marker m : ((TextureMapView) map.getMapView()).getMap().markers) {
            LatLng p = m.getPosition();
            onMap |= Math.abs(p.latitude - expected.latitude) < 1e-9 && Math.abs(p.longitude - expected.longitude) < 1e-9;
        }
        assertTrue(onMap);
    }

    @Test
    public void aCarWithoutTheAdvertHeaderIsNotConnected() {
        CarStandIn other = new CarStandIn(app, "C0:FF:EE:00:00:02", "speaker", false, true);
        other.advertise();
        start();
        // With the fourth constructor argument false, accept() must fail and neither the manager
        // nor the theme may show a link.
        assertFalse(other.accept());
        assertFalse(ble.isConnected());
        assertFalse(field(theme(), "bleConnected"));
    }

    @Test
    public void aCarWithoutTheWriteChannelShowsTheFailedState() {
        // Only the last constructor argument differs from a connected car; accept()'s result is
        // not required, since the checks are on the manager and the Bluetooth icon dimmed to 0.2.
        CarStandIn car = new CarStandIn(app, CAR, "RC car", true, false);
        car.advertise();
        start();
        car.accept();
        assertFalse(ble.isConnected());
        assertEquals(0.2f, ((lxImg) field(theme(), "ble")).getAlpha(), 1e-6);
    }

    @Test
    public void theLightsThenRcButtonsWriteCommandsTheCarReportsBack() throws Exception {
        CarStandIn car = new CarStandIn(app, CAR, "RC car", true, true);
        car.advertise();
        start();
        lxImg lam = field(theme(), "lam");
        boolean before = lam.getSel();
        lam.performClick();                          // not connected yet: nothing to switch
        assertEquals(before, lam.getSel());

        assertTrue(car.accept());
        lam.performClick();
        // awaitCommands counts are cumulative: 1 after this click, 2 after the next.
        assertTrue(car.awaitCommands(1));
        assertEquals(!before, car.state.lights);
        assertEquals(!before, lam.getSel());
        lxImg rcl = field(theme(), "rcl");
        boolean rcBefore = rcl.getSel();
        rcl.performClick();                          // the next command, right after the car took one
        assertTrue(car.awaitCommands(2));
        assertEquals(!rcBefore, car.state.rcCtrl);
        // Once the car reports the old lights state, the button follows that report rather than
        // its own last click.
        car.state.lights = before;                   // the car reports its own state back
        car.sendTelemetry();
        assertEquals(before, lam.getSel());
    }

    @Test
    public void aLinkLostWithBluetoothOffShowsNotConnected() {
        CarStandIn car = connectedCar();
        // The adapter is switched off before the link drops; the disconnected state must then
        // hold.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        car.dropLink();
        assertFalse(ble.isConnected());
        assertFalse(field(theme(), "bleConnected"));
    }

    @Test
    public void theClosedScreenLeavesTheOrientationSensor() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The accelerometer has to exist before start(), since the activity registers its listener
        // while starting.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());    // landscape: rotation is watched
        // Destroyed here so the listener list can be checked afterwards; controller is cleared so
        // tearDown does not destroy it again.
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aLostLinkShowsNotConnectedAndTheAppConnectsAgain() {
        CarStandIn car = connectedCar();
        car.dropLink();
        assertFalse(field(theme(), "bleConnected"));
        // imgState 0 is the Bluetooth icon state expected while disconnected.
        assertEquals(0, ((lxImg) field(theme(), "ble")).imgState);
        // The car accepts again without a new advertise or start(), so the app must reconnect by
        // itself after the drop.
        assertTrue(car.accept());
        assertTrue(ble.isConnected());
        assertTrue(field(theme(), "bleConnected"));
    }
}
