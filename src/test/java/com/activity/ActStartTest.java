/*
 * Robolectric tests of the splash activity's timing. With the video's length registered, the
 * control screen opens when the video ends. Without it, the screen still opens after a fallback
 * delay. Both tests advance time with ShadowLooper and read started intents from the activity's
 * shadow.
 */
package com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.activity.ctrl.ActCtrl;
import com.mjx.blecar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActStartTest {

    /** The splash video, src/main/res/raw/splash.mp4, runs 2 s. */
    public static void registerSplashVideo() {
        Uri uri = Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.splash);
        // Registers MediaInfo with a 2000 ms duration and no preparation delay for the resource
        // URI of R.raw.splash, so the shadow media player can play it; StartExample calls this too
        // before building ActStart.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private static String started(ActStart act) {
        // getNextStartedActivity removes the intent it returns, so each start is seen once and a
        // later call gives null unless another activity was started.
        Intent next = shadowOf(act).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theControlScreenOpensWhenTheSplashEnds() {
        registerSplashVideo();
        ActStart act = Robolectric.buildActivity(ActStart.class).setup().get();
        // At 1000 ms the 2000 ms video is still playing, so nothing has started; 1500 ms more
        // brings the total to 2500 ms, past its end.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(started(act));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(ActCtrl.class.getName(), started(act));
        assertTrue(act.isFinishing());
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertNull(started(act));       // the fallback was cancelled: opened once
    }

    @Test
    public void theControlScreenOpensAfter8sWhenTheVideoCannotPlay() {
        // No media info is registered here, so the video does not play and only the 8 s fallback
        // opens the control screen: nothing has started at 7900 ms, and it has by 8100 ms.
        ActStart act = Robolectric.buildActivity(ActStart.class).setup().get();
        ShadowLooper.idleMainLooper(7900, TimeUnit.MILLISECONDS);
        assertNull(started(act));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(ActCtrl.class.getName(), started(act));
        assertTrue(act.isFinishing());
    }
}
