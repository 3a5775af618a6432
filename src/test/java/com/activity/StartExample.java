/*
 * Runs the whole start as one scenario. It prepares a fresh phone, a CarStandIn that advertises, a
 * GPS fix and the splash video. It then steps the splash until it starts the control screen and
 * builds that screen from the captured intent. The car accepts the connection and streams
 * telemetry, a value is checked in the shared theme state, and the window is drawn to a PNG. Each
 * step needs the one before it, and the car advertises before any activity is built.
 */
package com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.activity.ctrl.ActCtrl;
import com.activity.ctrl.ActCtrlTest;
import com.elbelix.lxTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import unnamed.BleConnectionManager;
import unnamed.CarStandIn;

/**
 * The start, with Robolectric as the host: a phone with a location and the stand-in car
 * advertising; the splash plays, the control screen opens and connects to the car, telemetry
 * arrives, and the screen is saved to target/control-screen.png.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w866dp-h400dp-land-mdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        ActCtrlTest.freshPhone(RuntimeEnvironment.getApplication());
        CarStandIn car = new CarStandIn(RuntimeEnvironment.getApplication(), "C0:FF:EE:00:00:01", "RC car", true, true);
        car.advertise();
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.5430);
        phone.setLongitude(114.0578);
        phone.setAccuracy(8);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Enabling the GPS provider and giving it a last-known fix with 8 m accuracy lets a
        // getLastKnownLocation call return this position at once.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        ActStartTest.registerSplashVideo();

        ActStart splash = Robolectric.buildActivity(ActStart.class).setup().get();
        Intent next = null;
        // The loop runs up to 100 steps of 100 ms, 10 s in all, which covers both the 2 s video
        // and the 8 s fallback; it stops at the first started intent.
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash never opened the control screen", next);
        assertEquals(ActCtrl.class.getName(), next.getComponent().getClassName());

        // Building with the captured intent passes along whatever extras the splash put into it.
        ActCtrl ctrl = Robolectric.buildActivity(ActCtrl.class, next).setup().get();
        // accept comes after the control screen's setup, so the screen is already running when the
        // car answers; the singleton then has to report connected.
        assertTrue(car.accept());
        assertTrue(BleConnectionManager.getInstance().isConnected());
        car.state.speed = 23.5;
        car.state.battery = 7;
        car.state.throttle = 0.6f;
        car.state.turn = 0.3f;
        car.state.lights = true;
        car.state.rcCtrl = true;
        car.state.gpsFix = true;
        car.state.gpsGood = true;
        car.state.satellites = 9;
        car.state.latitude = 22.5436;
        car.state.longitude = 114.0584;
        // The same values show in ActCtrlEventsTest as 1h 30min and 0h 21min, so they count
        // seconds.
        car.batTms = 5400;
        car.optTms = 1260;
        // Five frames with the same state are sent 200 ms apart, and the looper handles each one
        // before the next is sent.
        for (int i = 0; i < 5; i++) {
            car.sendTelemetry();
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        car.sendDevInfo();
        assertEquals(23.5, lxTheme.themeState.speed, 1e-9);

        View decor = ctrl.getWindow().getDecorView();
        // The decor view spans the whole window, sized by the qualifiers as 866 by 400 dp at mdpi,
        // where one dp is one pixel; NATIVE graphics mode lets draw paint real pixels into the
        // bitmap.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // A relative path resolves against the working directory, which under Maven is the project
        // folder. try-with-resources closes the stream even if compress fails.
        File out = new File("target/control-screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(shot.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        System.out.println("Control screen: " + out.getAbsolutePath());
    }
}
