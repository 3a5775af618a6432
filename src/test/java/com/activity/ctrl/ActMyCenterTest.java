/*
 * Checks the ActMyCenter history screen against three saved rides: the statistics rows, the
 * calendar marks, the per-day ride list with deletion, and opening a ride on ActRecMap. setUp
 * writes the rides, adds them to lxMjxCarPro's statistics and notes one car. It then reaches the
 * screen as a user does, through the dashboard's my-center button, and waits for the background
 * load before any test reads the views. ActCtrlTest.freshPhone resets the shared singletons first.
 */
package com.activity.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.ActBasic;
import com.amap.api.maps.TextureMapView;
import com.lxPro.lxMjxCarPro;
import com.lxPro.lxMjxCarPro.Record;
import com.lxView.lxCenterItemView;
import com.lxView.lxImg;
import com.lxView.lxPromitView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.velneRia.lxRecView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import unnamed.AircraftMapView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w866dp-h400dp-land-mdpi")
public class ActMyCenterTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Record> rides = new ArrayList<>();
    Calendar yesterday;
    Calendar earlier;
    ActMyCenter act;

    /** A ride of one point per second at these speeds, starting at day's hour. */
    Record ride(Calendar day, int hour, double... speeds) {
        // Cloned so setting the hour leaves yesterday and earlier unchanged, since the tests later
        // build CalendarDay values from them.
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, hour);
        // The file name is the record folder, the start time in ActBasic.stampFormat, then
        // RECORD_SUFFIX; the true flag matches the one lxMjxCarProTest uses before adding points
        // and saving.
        Record r = new Record(lxMjxCarPro.getUserRecordFolder(app) + ActBasic.stampFormat.format(start.getTime())
                + lxMjxCarPro.RECORD_SUFFIX, true);
        double dist = 0;
        for (int i = 0; i < speeds.length; i++) {
            // Distance grows by speed/3600 km per one-second point, the first point adding
            // nothing: speeds 0, 36, 72 give 0.01 and then 0.03 km.
            if (i > 0) dist += speeds[i] / 3600.0;
            // Each point is one second later and 1e-4 degrees further on both axes.
            r.addPoint(start.getTimeInMillis() + 1000L * i, 22.54 + i * 1e-4, 114.05 + i * 1e-4, speeds[i], dist);
        }
        r.setRegion("Shenzhen");
        assertTrue(r.save());
        // Besides the saved file, the ride is added to the shared mStatis.
        lxMjxCarPro.getInstance().mStatis.addRecord(r);
        rides.add(r);
        return r;
    }

    @Before
    public void setUp() throws Exception {
        ActCtrlTest.freshPhone(app);
        // Days are relative to today, so the marks fall on past days whenever the test runs.
        yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        earlier = Calendar.getInstance();
        earlier.add(Calendar.DATE, -3);
        // Two rides yesterday and one three days ago; their sums are the numbers asserted below.
        ride(yesterday, 8, 0, 36, 72);
        ride(yesterday, 18, 0, 36, 36);
        ride(earlier, 9, 0, 72);
        // One noted car address gives the "1 cars" row.
        lxMjxCarPro.getInstance().noteCar("C0:FF:EE:00:00:01");

        // opened from the dashboard's my-center button
        ActCtrl ctrl = Robolectric.buildActivity(ActCtrl.class).setup().get();
        ((lxImg) ActCtrlTest.field(ActCtrlTest.field(ctrl, "theme"), "mct")).performClick();
        // The button's click must start exactly this activity, and the screen is then built from
        // the intent the button sent.
        Intent open = shadowOf(ctrl).getNextStartedActivity();
        assertEquals(ActMyCenter.class.getName(), open.getComponent().getClassName());
        act = Robolectric.buildActivity(ActMyCenter.class, open).setup().get();
        ((Thread) ActCtrlTest.field(act, "loadThread")).join(5000);
        // After the loading thread ends (waiting up to 5 s), idling the main looper runs queued
        // work so the views hold the loaded data.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the widget's day from a Calendar's year, month and day fields, for comparing marked
     * days.
     */
    static CalendarDay day(Calendar c) {
        return CalendarDay.from(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Reads the right-hand text of a statistics row, looked up by its view field name.
     */
    String rText(String item) {
        lxCenterItemView row = ActCtrlTest.field(act, item);
        return ((TextView) ActCtrlTest.field(row, "rText")).getText().toString();
    }

    @Test
    public void statisticsShowTheHistoryTotals() {
        assertEquals("1 cars", rText("carCountItem"));
        assertEquals("0 min", rText("totalTimesItem"));          // 2 s + 2 s + 1 s
        assertEquals("0.07 km", rText("totalDistItem"));         // 0.03 + 0.02 + 0.02
        // 72 km/h is the highest single point speed across all three rides.
        assertEquals("72 km/h", rText("maxSpeedItem"));
    }

    /** Taps a day as the widget does: it toggles the mark, then reports the new state. */
    void tap(MaterialCalendarView calendar, CalendarDay d) {
        boolean selected = !calendar.getSelectedDates().contains(d);
        calendar.setDateSelected(d, selected);
        act.onDateSelected(calendar, d, selected);
        // Advances the main looper by 500 ms so delayed posts from the tap also run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theCalendarMarksRecordDaysAndATapShowsThatDaysRides() throws Exception {
        MaterialCalendarView calendar = ActCtrlTest.field(act, "calendarView");
        Set<CalendarDay> marked = new HashSet<>(calendar.getSelectedDates());
        // When the screen opens, only days with rides are marked.
        assertEquals(Set.of(day(yesterday), day(earlier)), marked);

        Calendar other = Calendar.getInstance();
        other.add(Calendar.DATE, -2);
        tap(calendar, day(other));                                // no rides: the mark is undone
        assertEquals(marked, new HashSet<>(calendar.getSelectedDates()));

        // The tap turns yesterday's mark off in the widget; the set staying equal shows the
        // activity marks it again as it opens that day's list.
        tap(calendar, day(yesterday));
        assertEquals(marked, new HashSet<>(calendar.getSelectedDates()));
        View listBox = ActCtrlTest.field(act, "recordListContainer");
        assertEquals(View.VISIBLE, listBox.getVisibility());
        lxRecView list = ActCtrlTest.field(act, "recordList");
        // Yesterday's two rides: 0.03 + 0.02 = 0.05 km, 2 s + 2 s = 4 s, and a 72 km/h maximum.
        assertEquals("ODO:0.05km", list.odoText.getText().toString());
        assertEquals("TM:0:00:04", list.timeText.getText().toString());
        assertEquals("MXS:72km/h", list.maxSpeedText.getText().toString());
        ListView rows = ActCtrlTest.field(list, "listView");
        // One row per ride on that day.
        assertEquals(2, rows.getAdapter().getCount());

        // delete asks first; Cancel keeps the ride, Ok removes it and its file
        Record first = (Record) rows.getAdapter().getItem(0);
        // Delete is called twice on the same ride: the first prompt is cancelled to show nothing
        // changes, the second is confirmed.
        act.onRecordDelete(list, first);
        lxPromitView prompt = act.getPromptView();
        assertEquals(View.VISIBLE, prompt.getVisibility());
        ((View) ActCtrlTest.field(prompt, "cancelButton")).performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals(2, rows.getAdapter().getCount());
        // Cancel must leave the ride's file on disk as well as its row.
        assertTrue(new File(first.getPath()).exists());
        act.onRecordDelete(list, first);
        ((View) ActCtrlTest.field(prompt, "okButton")).performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        // Ok removes both the row and the file.
        assertEquals(1, rows.getAdapter().getCount());
        assertFalse(new File(first.getPath()).exists());

        // a ride opens its track on the map, which stays on the ride when the phone, a km away, gets its fix
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        // 22.55 is 0.01 degrees of latitude, about a kilometre, north of the ride's first point.
        phone.setLatitude(22.55);
        phone.setLongitude(114.05);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The last known fix is set before ActRecMap starts, so the map has a phone location when
        // it opens.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        // After the deletion, the one ride left is row 0.
        Record second = (Record) rows.getAdapter().getItem(0);
        act.onRecordClick(list, second);
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(ActRecMap.class.getName(), open.getComponent().getClassName());
        ActRecMap recMap = Robolectric.buildActivity(ActRecMap.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        AircraftMapView map = ActCtrlTest.field(recMap, "map");
        // The phone location is taken, yet the camera target stays on the last of the ride's three
        // points.
        assertEquals(22.55, map.getLocation().latitude, 1e-4);
        // The ride's three points give two markers and a three-point track.
        assertEquals(2, map.carMarkers.size());
        assertEquals(3, map.trackLine.getPoints().size());
        assertEquals(map.carPoints.get(2), ((TextureMapView) map.getMapView()).getMap().getCameraPosition().target);

        // back returns to the calendar
        list.backButton.performClick();
        // Back closes the list after the same 500 ms of delayed work.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, listBox.getVisibility());
        assertEquals(View.VISIBLE, ((View) ActCtrlTest.field(act, "calendarContainer")).getVisibility());
    }
}
