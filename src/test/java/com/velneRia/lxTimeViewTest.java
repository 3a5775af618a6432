/*
 * Checks lxTimeView's lap speed maths and limit check. It also checks that both stopwatch views
 * stop their ticker thread when the screen holding them is destroyed, and that lxTurnView takes
 * the full width a parent offers through match_parent.
 */
package com.velneRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class lxTimeViewTest {

    @Test
    public void aLapsAverageIsInKmhAndCheckedAgainstItsMaximum() {
        Context context = RuntimeEnvironment.getApplication();
        lxTimeView.Lap lap = new lxTimeView.Lap(0, 60000, 1.0, 1.5, 0, 40, true);  // 0.5 km in 60 s
        // 0.5 km over 60000 ms is 0.5 / (1/60 h) = 30 km/h, which is under the limit of 40.
        assertEquals(30, lap.getAvgSpeedValue(context), 1e-9);
        assertTrue(lap.isSpeedWithinLimit());
        assertEquals("30km/h", lap.getAvgSpeedText(context));

        lap = new lxTimeView.Lap(0, 60000, 1.0, 1.5, 0, 20, true);
        // The same 30 km/h against a limit of 20 fails, and the text then shows dashes instead of
        // a value.
        assertFalse(lap.isSpeedWithinLimit());
        assertEquals("--km/h", lap.getAvgSpeedText(context));
    }

    /** Starts the stopwatch on a screen, closes the screen and tells whether its ticker still runs. */
    private static boolean tickerOutlivesItsScreen(FrameLayout watch, Runnable start) throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.get().setContentView(watch);
        start.run();
        // The ticker field is read after start has run, so the assertion sees the running thread.
        Thread ticker = ReflectionHelpers.getField(watch, "timerThread");
        assertTrue(ticker.isAlive());
        screen.pause().stop().destroy();
        // Waits up to one second for the thread to end after destroy; if it is still alive then,
        // it counts as outliving the screen.
        ticker.join(1000);
        return ticker.isAlive();
    }

    @Test
    public void aRunningStopwatchStopsTickingWhenItsScreenCloses() throws Exception {
        lxTimeView watch = new lxTimeView(RuntimeEnvironment.getApplication());
        assertFalse(tickerOutlivesItsScreen(watch, () -> watch.setRunning(true)));

        lxTimeViewOld old = new lxTimeViewOld(RuntimeEnvironment.getApplication());
        // The older view is started through its start button's click handler.
        assertFalse(tickerOutlivesItsScreen(old, () -> old.onClick(ReflectionHelpers.getField(old, "startButton"))));
    }

    @Test
    public void theSteeringGaugeKeepsAParentsMatchParentSize() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        lxTurnView gauge = new lxTurnView(RuntimeEnvironment.getApplication());
        parent.addView(gauge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Exactly 400 by 100 is offered, and the gauge must report the full 400 width.
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(400, gauge.getMeasuredWidth());
    }
}
