package com.velneRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class lxTimeViewTest {

    @Test
    public void aLapsAverageIsInKmhAndCheckedAgainstItsMaximum() {
        Context context = RuntimeEnvironment.getApplication();
        lxTimeView.Lap lap = new lxTimeView.Lap(0, 60000, 1.0, 1.5, 0, 40, true);  // 0.5 km in 60 s
        assertEquals(30, lap.getAvgSpeedValue(context), 1e-9);
        assertTrue(lap.isSpeedWithinLimit());
        assertEquals("30km/h", lap.getAvgSpeedText(context));

        lap = new lxTimeView.Lap(0, 60000, 1.0, 1.5, 0, 20, true);
        assertFalse(lap.isSpeedWithinLimit());
        assertEquals("--km/h", lap.getAvgSpeedText(context));
    }
}
