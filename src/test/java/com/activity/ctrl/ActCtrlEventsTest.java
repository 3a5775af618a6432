/*
 * Robolectric tests of the control screen's user events: settings, stopwatch, ride recording, map
 * type, back press and the location permission prompt. Each test builds ActCtrl through start,
 * which also makes the advertising CarStandIn accept. The tests then click views looked up by name
 * with field, idling the main looper after each click. Settings written to storage outlive a test,
 * so tearDown puts the unit and language back.
 */
package com.activity.ctrl;

import static com.activity.ctrl.ActCtrlTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.elbelix.lxStandardTheme;
import com.lxPro.lxMjxCarPro;
import com.lxPro.lxMjxCarPro.Record;
import com.lxView.lxIIBtnsView;
import com.lxView.lxITBtnsView;
import com.lxView.lxImg;
import com.lxView.lxPromitView;
import com.mjx.blecar.R;
import com.velneRia.lxTimeView;
import com.zenvirex.lxSetUpWds;
import com.zenvirex.lxTimeInFoWds;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.AircraftMapView;
import unnamed.CarStandIn;
import unnamed.LocaleUtils;
import unnamed.PrefsStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w866dp-h400dp-land-mdpi")
public class ActCtrlEventsTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only start sets this, and tearDown uses it, so every test must call start or tearDown fails
     * on null.
     */
    ActivityController<ActCtrl> controller;
    CarStandIn car;

    @Before
    public void setUp() {
        // Runs before each test, so every test begins from a freshly reset phone and a car that is
        // advertising.
        ActCtrlTest.freshPhone(app);
        car = new CarStandIn(app, ActCtrlTest.CAR, "RC car", true, true);
        car.advertise();
    }

    @After
    public void tearDown() {
        // Taking the activity through pause, stop and destroy ends it before the next test builds
        // its own.
        controller.pause().stop().destroy();
        // Puts unit 1 and English back, because the settings test changes both and the changes are
        // stored.
        lxSetUpWds.setKmhUnit(app, 1);
        LocaleUtils.saveAppLocale(app, Locale.ENGLISH);
    }

    ActCtrl act() {
        return controller.get();
    }

    ActCtrl start() {
        controller = Robolectric.buildActivity(ActCtrl.class).setup();
        // accept comes after setup so the screen is already running when the car answers; a false
        // result stops the test here.
        assertTrue(car.accept());
        return act();
    }

    lxStandardTheme theme() {
        return field(act(), "theme");
    }

    void click(Object owner, String view) {
        ((View) field(owner, view)).performClick();
        // Idling runs whatever the click posted to the main thread, so the next assertion sees its
        // effect.
        ShadowLooper.idleMainLooper();
    }

    String text(Object owner, String view) {
        return ((TextView) field(owner, view)).getText().toString();
    }

    @Test
    public void theSettingsPanelSwitchesUnitTimeModeAndLanguage() {
        start();
        lxSetUpWds setUp = field(act(), "setUp");
        assertFalse(setUp.isShowing());
        click(theme(), "set");
        assertTrue(setUp.isShowing());
        click(setUp, "helpButton");
        lxPromitView prompt = act().getPromptView();
        assertEquals(app.getString(R.string.help_SetUp), text(prompt, "messageText"));
        click(prompt, "okButton");
        car.batTms = 5400;
        car.optTms = 1260;
        car.sendDevInfo();
        // The battery row's value depends on the device info just sent: 5400 s is 90 min, shown as
        // 1h 30min, and 1260 s is 21 min, shown as 0h 21min.
        click(field(setUp, "batteryItem"), "rText");            // the battery row's value
        assertEquals("Battery time: 1h 30min\nOperating time: 0h 21min", text(prompt, "messageText"));
        // The row itself shows only the operating time, with two leading spaces.
        assertEquals("  0h 21min", ((TextView) field(field(setUp, "batteryItem"), "rText")).getText().toString());

        List<View> units = field((lxITBtnsView) field(setUp, "unitItem"), "buttons");
        units.get(0).performClick();                            // imperial
        assertEquals("mph", text(theme(), "speedUnitText"));
        car.state.speed = 48.3;                                 // 30 mph
        car.sendTelemetry();
        // 48.3 km/h is about 30.01 mph, so speedDigit2 shows 3 and speedDigit1 shows 0, with the
        // fraction dropped.
        assertEquals(R.mipmap.nb_3, ActCtrlTest.image(theme(), "speedDigit2"));
        assertEquals(R.mipmap.nb_0, ActCtrlTest.image(theme(), "speedDigit1"));
        // recreate rebuilds the activity, so finding mph again shows the unit was read back from
        // storage.
        controller.recreate();
        assertEquals("mph", text(theme(), "speedUnitText"));

        // recreate made a new activity and a new panel, so setUp is looked up again; the old
        // reference still points to the destroyed one.
        setUp = field(act(), "setUp");
        List<View> modes = field((lxITBtnsView) field(setUp, "timeItem"), "buttons");
        FrameLayout.LayoutParams fullAuto = (FrameLayout.LayoutParams) modes.get(2).getLayoutParams();
        View help = field(field(setUp, "timeItem"), "helpButton");
        // The third mode button must end at or before the help button's left edge, so the two do
        // not overlap at this landscape width.
        assertTrue(fullAuto.leftMargin + fullAuto.width <= ((FrameLayout.LayoutParams) help.getLayoutParams()).leftMargin);
        modes.get(2).performClick();                            // full auto
        lxTimeView watch = field(theme(), "timeView");
        // Clicking index 2 of the mode buttons sets the stopwatch's mode field to 2.
        assertEquals(2, (int) field(watch, "mode"));

        List<View> languages = field((lxIIBtnsView) field(setUp, "languageItem"), "images");
        languages.get(1).performClick();                        // Chinese, then the screen is made again
        // The language applies once the activity is rebuilt; after that, setUp and the theme show
        // their titles in Chinese.
        controller.recreate();
        setUp = field(act(), "setUp");
        assertEquals("设置", text(setUp, "titleText"));
        assertEquals("地图类型", text(theme(), "mapty_title"));
    }

    @Test
    public void theStopwatchTakesALapAndClosedShowsTheRideEndWindow() throws Exception {
        start();
        // The first click on tim opens the stopwatch, and the later click on it closes the
        // stopwatch.
        click(theme(), "tim");
        lxTimeView watch = field(theme(), "timeView");
        assertEquals(View.VISIBLE, watch.getVisibility());
        click(watch, "toggleButton");
        assertTrue(watch.getTimeOnOff());
        // Sleeping lets real time pass before the lap and before closing, so the ride-end window's
        // time is not 00:00.00.
        Thread.sleep(300);
        click(watch, "resetButton");                            // running: a lap
        assertEquals(1, ((List<?>) field(watch, "laps")).size());
        Thread.sleep(100);
        click(theme(), "tim");                                  // closes the stopwatch

        // Closing the stopwatch after a lap brings up the ride-end window with the elapsed time.
        lxTimeInFoWds window = field(act(), "timeInFo");
        assertEquals(View.VISIBLE, window.getVisibility());
        assertNotEquals("00:00.00", text(window, "timeValue"));
        click(window, "helpButton");                            // closing it closes the stopwatch too
        assertEquals(View.GONE, window.getVisibility());
        assertEquals(View.GONE, watch.getVisibility());
        // tim is no longer selected once the window has closed the stopwatch.
        assertFalse(((lxImg) field(theme(), "tim")).getSel());
    }

    @Test
    public void aRecordedRideIsWrittenAndShownWhenItEnds() {
        start();
        // The first click on recd starts recording, and the second one ends the ride.
        click(theme(), "recd");
        assertTrue(theme().getRecState());
        car.state.gpsFix = true;
        // Three frames with a fix, one second apart: speeds 10, 11 and 12 at latitudes 22.54,
        // 22.5402 and 22.5404, each becoming one car point on the map.
        for (int i = 0; i < 3; i++) {
            car.state.speed = 10 + i;
            car.state.latitude = 22.54 + i * 0.0002;
            car.state.longitude = 114.05;
            car.sendTelemetry();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        AircraftMapView map = field(act(), "map");
        assertEquals(3, map.getCarPointCount());
        click(theme(), "recd");
        assertFalse(theme().getRecState());
        assertEquals(View.VISIBLE, ((View) field(act(), "timeInFo")).getVisibility());

        // Exactly one file must be found, so the record folder must hold no other ride when the
        // test begins.
        File[] files = new File(lxMjxCarPro.getUserRecordFolder(app)).listFiles();
        assertEquals(1, files.length);
        Record read = new Record(files[0].getPath(), false);
        assertTrue(read.isOk());
        assertEquals(3, read.getPoints().size());
        // The third point is 22.54 + 2 * 0.0002, and the highest speed is the last frame's 12.
        assertEquals(22.5404, read.getPoints().get(2).latitude, 1e-9);
        assertEquals(12, read.getMaxSpeed(), 1e-9);
        // The file's total time must equal the total history time in mStatis, so ending the ride
        // adds it to those statistics.
        assertEquals(read.getTotalTms(), lxMjxCarPro.getInstance().mStatis.getTotalHstTms());
    }

    @Test
    public void theMapButtonShowsTheMapAndThePopupSwitchesToSatellite() {
        start();
        // swMap becomes selected once the map is shown.
        click(theme(), "swMap");
        assertTrue(((lxImg) field(theme(), "swMap")).getSel());
        click(theme(), "mapty");
        assertEquals(View.VISIBLE, ((View) field(theme(), "mapty_bg")).getVisibility());
        // mapty opens the map type popup and mapty_type2 picks satellite, which must reach the map
        // returned by getMapView.
        click(theme(), "mapty_type2");
        AircraftMapView map = field(act(), "map");
        assertEquals(AMap.MAP_TYPE_SATELLITE, ((TextureMapView) map.getMapView()).getMap().getMapType());
    }

    @Test
    public void oneBackPressStaysAndASecondLeaves() {
        start();
        act().onBackPressed();
        assertFalse(act().isFinishing());
        // The first press only shows the press-again message as a toast.
        assertEquals(app.getString(R.string.ShowMsg_DClickExit), ShadowToast.getTextOfLatestToast());
        act().onBackPressed();
        assertTrue(act().isFinishing());
    }

    @Test
    public void aLocationPermissionRefusedForGoodShowsTheSettingsPrompt() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Storing false under the permission's own name marks it as asked before; together with
        // the denial, the screen shows the settings prompt at once.
        PrefsStore.put(app, Manifest.permission.ACCESS_FINE_LOCATION, Boolean.FALSE);   // asked before
        start();
        lxPromitView prompt = act().getPromptView();
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(app.getString(R.string.lcPermissionBleRqTip), text(prompt, "messageText"));
        // OK opens the system location settings, the same intent action as
        // ViewStyleUtils.openLocationSettings, and hides the prompt.
        click(prompt, "okButton");
        Intent settings = shadowOf(act()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertEquals(View.GONE, prompt.getVisibility());
    }
}
