/*
 * Shows a summary page with four statistic rows on the left and, on the right, a calendar that
 * flips with a 3D rotation into a list of records for one day. onCreate starts a LoadThread, which
 * scans the user's record folder, groups each valid record file by its day into recordGroups and
 * sorts the groups. It then posts back to the calendar's thread to limit the calendar to the range
 * from the earliest record day to today, and to mark every record day. Tapping a marked day hands
 * that day's group to the record list and flips to it, and the list's back callback flips back.
 * onResume fills the statistic rows from the shared lxMjxCarPro instance, and onSizeChanged places
 * every view by hand from the window size.
 */
package com.activity.ctrl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.activity.ActBasic;
import com.lxPro.lxMjxCarPro;
import com.lxPro.lxMjxCarPro.Record;
import com.lxView.lxCenterItemView;
import com.lxView.lxImg;
import com.lxView.lxPromitView;
import com.mjx.blecar.R;
import com.velneRia.lxRecView;
import com.velneRia.lxRecView.DayKey;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.format.ArrayWeekDayFormatter;
import com.prolificinteractive.materialcalendarview.format.MonthArrayTitleFormatter;
import com.zenvirex.lxSetUpWds;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.Rotate3dAnimation;
import unnamed.ViewFactory;
import unnamed.ViewStyleUtils;
import unnamed.Logger;
import unnamed.FileUtils;

/**
 * Acts as the listener for its own back button, the four statistic rows, the calendar's date taps
 * and the record list's back, open and delete events.
 */
public class ActMyCenter extends ActBasic implements View.OnClickListener,
    lxCenterItemView.Listener,
    OnDateSelectedListener, lxRecView.RecViewListener
{
    private final static String TAG = "ActMyCenter";

    private ViewGroup   rootView        = null;
    private lxImg backButton    = null;
    private TextView    greetingText    = null;
    private TextView    tipText = null;
    private lxCenterItemView carCountItem   = null;
    private lxCenterItemView totalTimesItem = null;
    private lxCenterItemView totalDistItem  = null;
    private lxCenterItemView maxSpeedItem   = null;
    private ViewGroup   calendarContainer   = null;
    private MaterialCalendarView calendarView    = null;
    private ViewGroup   recordListContainer = null;
    private lxRecView recordList = null;

    /**
     * Items are added, searched and iterated under synchronized(recordGroups), because LoadThread
     * fills the list while the UI thread may read it.
     */
    public final List<DayKey> recordGroups = new ArrayList<>();         //记录文件组
    /**
     * Shared instance whose mStatis supplies the numbers shown in the statistic rows.
     */
    private lxMjxCarPro carPro = lxMjxCarPro.getInstance();

    /**
     * Set by startLoading and cleared only by stopLoading, not when the thread ends, so
     * startLoading starts at most one load until stopLoading runs.
     */
    private LoadThread loadThread = null;
    private boolean m_isCanUpdate = true;
    /**
     * Length of each half of a flip, so a full calendar-to-list flip takes 2 × 200 = 400 ms.
     */
    private final long animDuration = 200L;
    private final float animDepthZ = 0.0F;

    public static SimpleDateFormat dateFormat2    = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    public static SimpleDateFormat timeFormat     = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);
    public static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmssSS", Locale.ENGLISH);
    public static SimpleDateFormat logFormat2     = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Walks one directory level, wraps each name-matching file in a Record and adds the valid ones
     * to the DayKey for their year, month and day, creating that group the first time a day is
     * seen. Returns 0 on success, -1 for a null path or container, -2 if the path does not exist,
     * -3 if it is not a directory and -4 if the listing fails. Records always go into recordGroups
     * through findRecordGroup, whatever container is passed.
     */
    private int scanRecordFolder(String filePath, List<DayKey> container, String... suffixes) {
        synchronized (this) {
            if (filePath == null || container == null) return -1;
            if (!FileUtils.exists(filePath)) {
                return -2;
            }
            File file = new File(filePath);
            if (!file.isDirectory()) {
                return -3;
            }
            File[] subfiles = file.listFiles();
            if (subfiles == null) return -4;

            // Adds a trailing separator so that joining with a file name gives a full path, e.g.
            // "/a/rec" plus "x.rec" gives "/a/rec/x.rec".
            if (!filePath.endsWith(File.separator)) filePath += File.separator;

            for (File fileName : subfiles) {
                if (ViewStyleUtils.matchesAny(fileName.getName(), suffixes)) {
                    String name = filePath + fileName.getName();
                    Record record = new Record(name, false);

                    // Files that fail to parse as a record are skipped silently.
                    if (record.isOk()) {
                        int year  = record.getYear();
                        int month = record.getMonth();
                        int day   = record.getDay();
                        DayKey dayGroup = findRecordGroup(year, month, day);
                        if (dayGroup == null) {
                            dayGroup = new DayKey(year, month, day);
                            synchronized (recordGroups) {
                                recordGroups.add(dayGroup);
                            }
                        }
                        dayGroup.records.add(record);
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Builds one statistic row with white title and value text, a quarter text scale and no bottom
     * line, and sets this page as its click listener. Attaches it to parent only when parent is
     * non-null.
     */
    private lxCenterItemView createCarItem(Context context, ViewGroup parent, int drawableId, String title) {
        lxCenterItemView item = new lxCenterItemView(context);

        item.setup(drawableId, title, null, Color.WHITE, 0xFF666666);
        item.setRtextColor(Color.WHITE);
        item.listener = this;

        item.setTextScl(0.25f);
        item.setBtmLineShow(false);

        if (parent != null) parent.addView(item);
        return item;
    }

    /**
     * Linear search for the group of one day. Returns null when no record falls on that day;
     * callers then treat the day as empty.
     */
    private DayKey findRecordGroup(int year, int month, int day) {
        synchronized (recordGroups) {
            for (DayKey d : recordGroups) {
                if (d.matches(year, month, day)) {
                    return d;
                }
            }
        }
        return null;
    }
    private void startLoading() {
        if (loadThread == null) {
            loadThread = new LoadThread();
            loadThread.start();
        }
    }
    /**
     * Sets the flag before interrupting, because the thread checks cancelled only once, after
     * scanning, to decide whether to post results to the UI.
     */
    private void stopLoading() {
        if (loadThread != null) {
            loadThread.cancelled = true;
            loadThread.interrupt();
            loadThread = null;
        }
    }

    /**
     * Flips from the calendar to the record list. It turns the calendar 0 to 90 about its centre,
     * and ShowCalendarAnimListener then swaps the containers and turns the list back in.
     * setFillAfter keeps the calendar edge-on until its container is hidden.
     */
    private void showCalendar() {
        final float centerX = calendarView.getWidth() / 2.0f;
        final float centerY = calendarView.getHeight() / 2.0f;
        final Animation animOut = new Rotate3dAnimation(0, 90, centerX, centerY, animDepthZ, true);

        animOut.setDuration(animDuration);
        animOut.setFillAfter(true);
        animOut.setInterpolator(new AccelerateInterpolator());
        animOut.setAnimationListener(new ShowCalendarAnimListener());
        calendarView.startAnimation(animOut);
        // Both containers share one frame, so these visibility changes take effect at once while
        // the animation on calendarView plays.
        calendarContainer.setVisibility(View.VISIBLE);
        recordListContainer.setVisibility(View.GONE);
    }
    /**
     * Reverse flip: turns the record list out, and ShowListAnimListener then shows the calendar
     * container and turns the calendar back in.
     */
    private void showRecordList() {
        final float centerX = recordList.getWidth() / 2.0f;
        final float centerY = recordList.getHeight() / 2.0f;
        final Animation animOut = new Rotate3dAnimation(0, 90, centerX, centerY, animDepthZ, true);

        animOut.setDuration(animDuration);
        animOut.setFillAfter(true);
        animOut.setInterpolator(new AccelerateInterpolator());
        animOut.setAnimationListener(new ShowListAnimListener());
        recordList.startAnimation(animOut);
        recordListContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the whole view tree in code inside container 0 and returns early if that container is
     * missing. Sizes are set later in onSizeChanged.
     */
    @Override
    public void onLayoutCreated() {
        rootView = getContainerView(0);
        if (rootView == null) return;

        rootView.setBackgroundColor(Color.BLACK);
        rootView.setVisibility(View.VISIBLE);

        backButton = ViewFactory.createImgBtn(this, rootView, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this);
        greetingText = ViewFactory.createTextView(this, rootView, "Hi~", Color.WHITE, -1, null);
        tipText      = ViewFactory.createTextView(this, rootView, getString(R.string.ActMyCenter_tiptxt), Color.RED, Color.TRANSPARENT, null);

        tipText.setSingleLine(true);

        carCountItem     = createCarItem(this, rootView, R.mipmap.ic_carcount_it,      getString(R.string.ActMyCenter_carcount_txt));
        totalTimesItem   = createCarItem(this, rootView, R.mipmap.ic_totalhsttms_it,   getString(R.string.ActMyCenter_totalHstTms_txt));
        totalDistItem    = createCarItem(this, rootView, R.mipmap.ic_totalhstdist_it,  getString(R.string.ActMyCenter_totalHstDist_txt));
        maxSpeedItem     = createCarItem(this, rootView, R.mipmap.ic_maxhstspeed_it,   getString(R.string.ActMyCenter_maxHstSpeed));

        // The list container is added before the calendar container, so where both are visible the
        // calendar is drawn on top of it. Setting a click listener makes each frame consume taps
        // instead of passing them to views behind.
        recordListContainer = ViewFactory.createFrame(this, rootView, Color.BLACK);
        recordListContainer.setOnClickListener(this);

        recordList = new lxRecView(this);
        recordListContainer.addView(recordList);
        recordList.listener = this;

        calendarContainer = ViewFactory.createFrame(this, rootView, Color.BLACK);
        calendarContainer.setOnClickListener(this);

        calendarView = new MaterialCalendarView(this);
        calendarContainer.addView(calendarView);
        // Multiple selection lets every record day stay marked at once; the marks are used as
        // record-day flags, not as a user choice.
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
        calendarView.setOnDateChangedListener(this);
        calendarView.setShowOtherDates(6);
        calendarView.setLeftArrowMask(getResources().getDrawable(R.mipmap.ic_date_back));
        calendarView.setRightArrowMask(getResources().getDrawable(R.mipmap.ic_date_forward));
        calendarView.setSelectionColor(getResources().getColor(R.color.colorDateGreen));
        calendarView.setHeaderTextAppearance(R.style.CustomHeadAppearance);
        calendarView.setWeekDayTextAppearance(R.style.CustomTextAppearance);
        calendarView.setDateTextAppearance(R.style.CustomTextAppearance);
        calendarView.setTitleFormatter(new MonthArrayTitleFormatter(getResources().getTextArray(R.array.custom_months)));
        calendarView.setWeekDayFormatter(new ArrayWeekDayFormatter(getResources().getTextArray(R.array.custom_weekdays)));

        Calendar calendar = Calendar.getInstance();
        int year  = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day   = calendar.get(Calendar.DATE);
        int hour  = calendar.get(Calendar.HOUR_OF_DAY);
        int min   = calendar.get(Calendar.MINUTE);
        int sec   = calendar.get(Calendar.SECOND);
        int ms    = calendar.get(Calendar.MILLISECOND);

        Logger.debug(TAG, "onInitView: %04d %02d %02d %02d:%02d:%02d.%03d", year, month, day, hour, min, sec, ms);
        // Limits the calendar to today until LoadThread widens the start back to the earliest
        // record day.
        setCalendarLimits(year, month, day, year, month, day); //最大时间
    }

    /**
     * Derives all frames from the shorter window edge. For 1920 × 1080: viewHgt = 108, viewWid =
     * 129.6, margin = 21.6, itemTop = 216, leftWid = 960, itemWid = 852, itemHgt = 172.8 and
     * rightHgt = 864.
     */
    @Override
    public void onSizeChanged(float wid, float hgt) {
        final float minEdge  = Math.min(wid, hgt);
        final float viewHgt  = minEdge * 0.1f;
        final float viewWid  = viewHgt * 1.2f;
        final float margin   = viewHgt * 0.2f;
        final float itemTop  = viewHgt * 2.0f;
        final float leftWid  = wid / 2.0f;
        final float itemWid  = leftWid - viewHgt;
        final float itemHgt  = (hgt - itemTop) * 0.2f;
        final float rightWid = itemWid;
        final float rightHgt = hgt - itemTop;

        ViewFactory.setFrame(0,       0,      wid, hgt, rootView);
        ViewFactory.setFrame(0,       0,      viewWid, viewHgt, backButton);
        ViewFactory.setFrame(viewWid, 0,      leftWid - itemTop, viewHgt, greetingText);
        // The four rows are centred in the left half at x = 480 − 426 = 54 and stacked from y =
        // (1080 − 864) / 2 = 108, at steps of 172.8. They fill 4 × 172.8 = 691.2 of the 864 px
        // panel height.
        ViewFactory.setFrame(leftWid / 2.0f - itemWid / 2.0f, (hgt - rightHgt) / 2.0f,            itemWid, itemHgt, carCountItem);
        ViewFactory.setFrame(leftWid / 2.0f - itemWid / 2.0f, (hgt - rightHgt) / 2.0f + itemHgt,  itemWid, itemHgt, totalTimesItem);
        ViewFactory.setFrame(leftWid / 2.0f - itemWid / 2.0f, (hgt - rightHgt) / 2.0f + itemHgt*2, itemWid, itemHgt, totalDistItem);
        ViewFactory.setFrame(leftWid / 2.0f - itemWid / 2.0f, (hgt - rightHgt) / 2.0f + itemHgt*3, itemWid, itemHgt, maxSpeedItem);

        // Calendar and record list get the same rectangle centred in the right half (x = 960 + 480
        // − 426 = 1014 in the example), so the flip swaps them in place.
        ViewFactory.setFrame(leftWid + leftWid / 2.0f - rightWid / 2.0f, (hgt - rightHgt) / 2.0f, rightWid, rightHgt, calendarContainer);
        ViewFactory.setFrame(0, 0, rightWid, rightHgt, calendarView);

        ViewFactory.setFrame(leftWid + leftWid / 2.0f - rightWid / 2.0f, (hgt - rightHgt) / 2.0f, rightWid, rightHgt, recordListContainer);
        ViewFactory.setFrame(0, 0, rightWid, rightHgt, recordList);

        ViewFactory.setFrame(0, hgt - viewHgt, wid, viewHgt, tipText);

        // The corner radius scales with the panel, 864 × 0.04 = 34.56 px in the example.
        calendarView.setPadding((int) margin, (int) margin, (int) margin, (int) margin);
        ViewStyleUtils.setRoundBackground(Color.BLACK, 4, Color.WHITE, rightHgt * 0.04f, calendarView);

        greetingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHgt * 0.5f);
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHgt * 0.4f);
        tipText.setPadding((int) margin, 0, (int) margin, 0);
    }

    /**
     * Takes months numbered 1 to 12 and converts them for CalendarDay. It sets Sunday as the first
     * day of the week along with the range.
     */
    public void setCalendarLimits(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        Logger.debug(TAG, "setCalendarLimtDate: [%04d %02d %02d]->[%04d %02d %02d]",
                startYear, startMonth, startDay,
                endYear, endMonth, endDay);
        
       // CalendarDay counts months from 0.
       calendarView.state().edit()
               .setFirstDayOfWeek(Calendar.SUNDAY)
               .setMinimumDate(CalendarDay.from(startYear, startMonth - 1, startDay))      //设置最小日期
               .setMaximumDate(CalendarDay.from(endYear, endMonth - 1, endDay)) //设置最大日期
               .commit();
    }
    /**
     * Reads the four totals and formats each as a value, one space and a unit, the shape
     * setItemText needs to split value from unit. Distance and speed are converted to the units
     * chosen in lxSetUpWds before formatting.
     */
    public void refreshStatistics(){
        int carCount = carPro.mStatis.getCarCount();
        long totalTimes = carPro.mStatis.getTotalHstTms();
        double totalDist = carPro.mStatis.getTotalHstDist();
        double maxSpeed = carPro.mStatis.getMaxHstSpeed();
        String countText;
        String timesText;
        String distText;
        String speedText;
        // Integer division truncates to whole minutes, e.g. 150000 / 60000 gives "2 min".
        timesText = String.format(Locale.ENGLISH, "%d min", totalTimes/60000);

        String distanceUnit = lxSetUpWds.getDistanceUnit();
        String speedUnit = lxSetUpWds.getSpeedUnit();

        // For 3 cars, "3 cars", which setItemText splits at index 1.
        countText = carCount + " cars";
        distText = String.format(Locale.ENGLISH, "%.2f %s", lxSetUpWds.convertDistance(this, totalDist), distanceUnit);
        speedText = String.format(Locale.ENGLISH, "%.0f %s", lxSetUpWds.convertSpeed(this, maxSpeed), speedUnit);

        setItemText(carCountItem  , countText);
        setItemText(totalTimesItem, timesText);
        setItemText(totalDistItem , distText);
        setItemText(maxSpeedItem  , speedText);
    }

    /**
     * Sets the item's right-hand text with the value highlighted. A null item or empty text leaves
     * the item unchanged.
     */
    public void setItemText(lxCenterItemView item, String text){
        if (item == null || TextUtils.isEmpty(text)) {
            return;
        }
        // The text must hold a space between the value and its unit. The part before the first
        // space gets the bold, colored 50 px style, and the rest (space included) gets 40 px. For
        // "12 cars", valueEnd = 2 and textEnd = 7.
        int valueEnd = text.indexOf(" ");
        int textEnd = text.length();

        Spannable spannable = new SpannableStringBuilder(text);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, valueEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(0xFF71C7D5), 0, valueEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(50), 0, valueEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(40), valueEnd, textEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setRText(spannable);
    }

    /**
     * Taps must not change the marks, so the tapped day is reset to its state before the tap. A
     * marked record day reports selected = false when tapped and is marked again; an unmarked day
     * reports true and is unmarked again.
     */
    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected)
    {
        int year = date.getYear();
        int month = date.getMonth() + 1;
        int day = date.getDay();

        // date.getMonth() is 0-based, so month is raised by one for logging and lookup and lowered
        // again here. For example, March gives 2, then month 3, then 2.
        calendarView.setDateSelected(CalendarDay.from(year, month - 1, day), !selected);

        // Only a tap on a marked day (selected == false) opens its records. A marked day with no
        // group found does nothing.
        if (!selected) {
            Logger.debug(TAG, "选择日期: %d  [%04d %02d %02d]", selected?1:0, year, month, day);
            DayKey group = findRecordGroup(year, month, day);
            if (group != null) {
                recordList.setDate(group);
                showCalendar();
            }
        }
    }

    /**
     * The list's back action runs the flip from the list to the calendar.
     */
    @Override
    public void onBackClick(lxRecView view) {
        showRecordList();
    }

    /**
     * Passes the record's file path to ActRecMap under the key "eRecrdPathKey".
     */
    @Override
    public void onRecordClick(lxRecView view, Record record) {
        Bundle b = new Bundle();
        b.putString("eRecrdPathKey", record.getPath());
        ViewStyleUtils.launchActivity(this, ActRecMap.class, b);

    }

    @Override
    public void onCenterItemClick(lxCenterItemView v) {
        if (v == carCountItem) {

        } else if (v == totalTimesItem) {

        } else if (v == totalDistItem) {

        }
    }

    /**
     * Asks for confirmation first; only the Ok result removes the record and hides the prompt.
     */
    @Override
    public void onRecordDelete(lxRecView view, final Record record) {
        getPromptView().show(getString(R.string.promitview_title),
                getString(R.string.promit_DelRecordTip),
                getString(R.string.promitview_cancel), getString(R.string.promitview_determine), -1L, new lxPromitView.Listener() {
                    @Override
                    public void onResult(lxPromitView view, lxPromitView.Result which) {
                        if (which == lxPromitView.Result.Ok) {
                            // Looks up the record's day group again by its date and removes the
                            // record from both the group and the visible list. If no group is
                            // found, neither is changed.
                            DayKey group = findRecordGroup(record.getYear(), record.getMonth(), record.getDay());
                            if (group != null) {
                                group.removeRecord(record);
                                recordList.removeRecord(record);
                            }
                            view.hide();
                        }
                    }

                    @Override
                    public void onSetupText(lxPromitView promitView, TextView rightbutton) {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The back button closes the page.
        if (v == backButton) {
            finish();
        }
    }

    /**
     * Starts loading right after the base setup, so the scan runs while the page is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startLoading();
        Logger.debug(TAG, "onCreate");
    }

    /**
     * Stops the loader before base teardown so a late result is not posted to a page being
     * destroyed.
     */
    @Override
    public void onDestroy() {
        stopLoading();
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so later getIntent calls return the newest one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the rows show current totals after returning from another page.
        refreshStatistics();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Applies the locale before the base class's onStart.
        applyLocale();
        super.onStart();
    }

    /**
     * Background loader. It rebuilds recordGroups from disk, sorts and logs the groups, then,
     * unless cancelled, posts the calendar update to calendarView's thread.
     */
    public class LoadThread extends Thread{
        public volatile boolean cancelled = false;
        @Override
        public void run() {
            // Starts from an empty list, so a reload never duplicates groups.
            recordGroups.clear();
            String dir = lxMjxCarPro.getUserRecordFolder(ActMyCenter.this);
            scanRecordFolder(dir, recordGroups, "rec");
            // Sorting uses DayKey's natural order; the posted code below does not depend on which
            // way it runs.
            Collections.sort(recordGroups);
            synchronized (recordGroups) {
                int count = recordGroups.size();
                int index = 0;
                for (DayKey d : recordGroups) {
                    Logger.debug(TAG, "LoadFileItem: %2d/%2d   %d  list:%d", index, count, d.toKey(), d.records.size());
                    index++;
                }
            }
            // A page closed meanwhile gets no update.
            if (cancelled) return;
            // View changes must run on the UI thread, so the calendar update is posted to
            // calendarView.
            calendarView.post(new Runnable() {
                @Override
                public void run() {
                    DayKey d = null;
                    Calendar calendar = Calendar.getInstance();
                    int endYear  = calendar.get(Calendar.YEAR);
                    int endMonth = calendar.get(Calendar.MONTH) + 1;
                    int endDay   = calendar.get(Calendar.DATE);
                    int startYear = endYear;
                    int startMonth = endMonth;
                    int startDay = endDay;
                    // With groups present, the start is the earlier of the first and last group by
                    // toKey, i.e. the earliest day in the sorted list in either order. With none,
                    // start and end are both today.
                    if(recordGroups.size() > 0){
                        d = recordGroups.get(0);
                        DayKey dd = recordGroups.get(recordGroups.size() - 1);
                        d = d.toKey() < dd.toKey() ? d : dd;
                        startYear = d.getYear();
                        startMonth = d.getMonth();
                        startDay = d.getDay();
                    }
                    setCalendarLimits(startYear, startMonth, startDay, endYear, endMonth, endDay); //最大时间
                    // Clears old marks before marking the days of the fresh load.
                    calendarView.clearSelection();  //清除日期

                    // Marks every day that has records. onDateSelected relies on these marks to
                    // tell record days apart.
                    synchronized (recordGroups) {
                        for (DayKey dy : recordGroups) {
                            calendarView.setDateSelected(CalendarDay.from(dy.getYear(), dy.getMonth() - 1, dy.getDay()), true); //设置选择日期
                            Logger.debug(TAG, "setDateSelected [%04d %02d %02d]", dy.getYear(), dy.getMonth(), dy.getDay());
                        }
                    }
                }
            });

        }
    }

    /**
     * Runs when the calendar has turned out. It posts the container swap and then the list's
     * turn-in, so both run after this callback returns, in the order they were posted.
     */
    public final class ShowCalendarAnimListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {

            calendarContainer.post(new Runnable() {
                @Override
                public void run() {
                    calendarContainer.setVisibility(View.GONE);
                    recordListContainer.setVisibility(View.VISIBLE);
                }
            });
            // The turn-in reads recordList's size, which is taken when the posted runnable runs.
            recordList.post(new ShowCalendarRunnable());
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Second half of the calendar-to-list flip. It turns the record list from 90 back to 0 with
     * deceleration and gives it focus.
     */
    public final class ShowCalendarRunnable implements Runnable {
        @Override
        public void run() {

            final float centerX = recordList.getWidth() / 2.0f;
            final float centerY = recordList.getHeight() / 2.0f;
            recordList.requestFocus();
            final Animation animIn = new Rotate3dAnimation(90, 0, centerX, centerY, animDepthZ, false);
            animIn.setDuration(animDuration);
            animIn.setFillAfter(true);
            animIn.setInterpolator(new DecelerateInterpolator());
            recordList.startAnimation(animIn);
        }
    }

    /**
     * Mirror of ShowCalendarAnimListener: hides the list container, shows the calendar container,
     * then turns the calendar in.
     */
    public final class ShowListAnimListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {

            recordListContainer.post(new Runnable() {
                @Override
                public void run() {
                    recordListContainer.setVisibility(View.GONE);
                    calendarContainer.setVisibility(View.VISIBLE);
                }
            });
            calendarView.post(new ShowListRunnable());
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Second half of the list-to-calendar flip. It turns the calendar from 90 back to 0 and gives
     * it focus.
     */
    public final class ShowListRunnable implements Runnable {
        @Override
        public void run() {

            final float centerX = calendarView.getWidth() / 2.0f;
            final float centerY = calendarView.getHeight() / 2.0f;
            calendarView.requestFocus();
            final Animation animIn = new Rotate3dAnimation(90, 0, centerX, centerY, animDepthZ, false);
            animIn.setDuration(animDuration);
            animIn.setFillAfter(true);
            animIn.setInterpolator(new DecelerateInterpolator());
            calendarView.startAnimation(animIn);
        }
    }

}
