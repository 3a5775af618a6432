/*
 * Covers lxMjxCarPro's frame parser and its Record and lxStatistics ride files. The frame test
 * builds a telemetry frame, checks every decoded field in the shared mState and re-encodes it with
 * stateFrame. It also shows that a frame with a bad checksum, or with a length that does not fit
 * its type, is refused without changing the last state. The ride tests write records to the user
 * record folder, read them back and sum one day's rides.
 */
package com.lxPro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lxPro.lxMjxCarPro.Record;
import com.lxPro.lxMjxCarPro.lxStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class lxMjxCarProTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final lxMjxCarPro pro = lxMjxCarPro.getInstance();

    @Test
    public void telemetryDecodesAndBadFramesAreRefused() {
        // 0xA5 0x01, 12.3 km/h, battery 6, throttle 40 %, turn -25, lights+GPS fix, 7 satellites,
        // 22.543210, 114.057890, checksum
        byte[] frame = {(byte) 0xA5, 0x01, 123, 0, 6, 40, -25, 0x05, 7,
                0x6A, (byte) 0xFB, 0x57, 0x01, (byte) 0xA2, 0x62, (byte) 0xCC, 0x06, 0};
        // The last byte is the sum of all earlier bytes taken unsigned with & 0xFF, and the byte
        // cast keeps only that sum mod 256.
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i] & 0xFF;
        frame[frame.length - 1] = (byte) sum;

        assertEquals(lxMjxCarPro.TYPE_STATE, pro.parse(frame));
        lxMjxCarPro.State s = pro.mState;
        assertEquals(12.3, s.speed, 1e-9);
        assertEquals(6, s.battery);
        assertEquals(0.40f, s.throttle, 1e-6);
        assertEquals(-0.25f, s.turn, 1e-6);
        assertTrue(s.lights);
        assertFalse(s.rcCtrl);
        assertTrue(s.gpsFix);
        assertFalse(s.gpsGood);
        assertEquals(7, s.satellites);
        assertEquals(22.543210, s.latitude, 1e-9);
        assertEquals(114.057890, s.longitude, 1e-9);
        // Encoding the decoded state must give the same bytes back, checksum included.
        assertArrayEquals(frame, lxMjxCarPro.stateFrame(s));

        byte[] badSum = frame.clone();
        // Changing one payload byte without redoing the sum makes the checksum wrong, so parse
        // returns -1.
        badSum[2] = 124;
        assertEquals(-1, pro.parse(badSum));
        byte[] shortFrame = lxMjxCarPro.devInfoFrame(1, 2).clone();
        shortFrame[1] = 0x01;  // a telemetry type on a device-info length
        shortFrame[shortFrame.length - 1]--;
        assertEquals(-1, pro.parse(shortFrame));
        // Refused frames leave mState as the good frame set it.
        assertEquals(12.3, pro.mState.speed, 1e-9);

        // devInfoFrame builds a device-info frame whose two values come back in mDevInFo.
        assertEquals(lxMjxCarPro.TYPE_DEV_INFO, pro.parse(lxMjxCarPro.devInfoFrame(7200, 3725)));
        assertEquals(7200, pro.mDevInFo.batTms);
        assertEquals(3725, pro.mDevInFo.optTms);
    }

    private Record ride(String stamp, String region, double... speeds) {
        // The file is the stamp plus RECORD_SUFFIX in the user record folder; the points are added
        // and the file saved before it is returned.
        Record r = new Record(lxMjxCarPro.getUserRecordFolder(ctx) + stamp + lxMjxCarPro.RECORD_SUFFIX, true);
        double dist = 0;
        for (int i = 0; i < speeds.length; i++) {
            if (i > 0) dist += speeds[i] / 3600.0;   // one second per point
            r.addPoint(1000L * i, 22.5 + i * 1e-4, 114.0, speeds[i], dist);
        }
        r.setRegion(region);
        assertTrue(r.save());
        return r;
    }

    @Test
    public void aRideReadsBackWithItsPointsAndTotals() throws Exception {
        // Speeds 0, 36, 72, 36 one second apart give 0.01 + 0.02 + 0.01 = 0.04 km over 3000 ms, so
        // the average is 0.04 km / (1/1200 h) = 48 km/h and the maximum is 72.
        Record written = ride("2026121508300000", "Shenzhen", 0, 36, 72, 36);
        Record read = new Record(written.getPath(), false);
        assertTrue(read.isOk());
        assertEquals("Shenzhen", read.getRegion());
        assertEquals(4, read.getPoints().size());
        assertEquals(22.5003, read.getPoints().get(3).latitude, 1e-9);
        assertEquals(3000, read.getTotalTms());
        assertEquals(0.04, read.getTotalDist(), 1e-9);
        assertEquals(72, read.getMaxSpeed(), 1e-9);
        assertEquals(48, read.getAvgSpeed(), 1e-6);
        // Year, month and day are expected from the leading digits of the stamp in the file name.
        assertEquals(2026, read.getYear());
        assertEquals(12, read.getMonth());
        assertEquals(15, read.getDay());

        File other = new File(lxMjxCarPro.getUserRecordFolder(ctx), "2026121509000000.rec");
        try (FileWriter w = new FileWriter(other)) {
            w.write("region\nnot,a,point\n");
        }
        // A file with the suffix but an unreadable point line must not read as a valid record, and
        // neither may a file without the suffix.
        assertFalse(new Record(other.getPath(), false).isOk());
        assertFalse(new Record(lxMjxCarPro.getUserRecordFolder(ctx) + "notes.txt", false).isOk());

        assertTrue(read.del());
        assertFalse(new File(written.getPath()).exists());
    }

    @Test
    public void dayStatisticsAddUpThatDaysRidesOnly() {
        // The first two stamps share a day; the third falls on another day and must be left out.
        ride("2026121408000000", "Guangzhou", 0, 36, 36);
        ride("2026121418000000", "Shenzhen", 0, 72, 18);
        ride("2026121508000000", "Elsewhere", 0, 90, 90);
        lxStatistics day = new lxStatistics();
        day.onCreate(ctx, lxStatistics.dateInt(2026, 12, 14));
        // That day's totals: 2 s + 2 s = 4000 ms, 0.02 + (0.02 + 0.005) = 0.045 km, and 72 km/h;
        // the other day's 90 km/h must not count.
        assertEquals(4000, day.getTotalDayTms());
        assertEquals(0.045, day.getTotalDayDist(), 1e-9);
        assertEquals(72, day.getMaxDaySpeed(), 1e-9);
        assertEquals("Shenzhen", day.getRegion());
    }
}
