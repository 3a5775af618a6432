/*
 * Builds a settings side panel with rows for the Bluetooth name, dashboard type, time mode, unit,
 * battery and ride time, language and a version label, and reports taps to one SetUpListener as
 * SetUpAction values. The unit and time-mode choices live in static fields, so other screens read
 * them through the static getters and convert helpers without holding an instance. Construction
 * creates every child view and hides the panel. Sizes are applied only when setLayoutParams gets
 * non-negative width and height, and that call also re-syncs the selected language, time mode and
 * unit; show fills the name and dashboard texts and makes the panel visible.
 */
package com.zenvirex;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lxPro.lxMjxCarPro;
import com.lxView.lxBtn;
import com.lxView.lxCenterItemView;
import com.lxView.lxIIBtnsView;
import com.lxView.lxITBtnsView;
import com.lxView.lxITTView;
import com.lxView.lxImg;
import com.lxView.lxRlTextBtn;
import com.mjx.blecar.R;
import com.velneRia.lxBatStateView;

import java.util.Locale;

import unnamed.LocaleUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import unnamed.ViewFactory;
import unnamed.ViewStyleUtils;
import unnamed.Logger;
import unnamed.PrefsStore;

/**
 * Acts as the listener for every child row, so each callback compares the sending view with a
 * field to decide which SetUpAction to report.
 */
public class lxSetUpWds extends FrameLayout
        implements lxITTView.Listener, lxBatStateView.Listener, lxITBtnsView.Listener, lxIIBtnsView.Listener,
        View.OnClickListener, lxCenterItemView.Listener {
    public static final int OVERLAY_COLOR = 0xc0ffffff;

    public static final int SEL_NONE = 0;
    public static final int SEL_FIRST = 1;
    public static final int SEL_SECOND = 2;

    private static final String TAG = "lxSetUpWds";

    public Context context = null;

    public ViewGroup rootView = null;
    public ViewGroup titleBar = null;
    public TextView titleText = null;
    public lxImg helpButton = null;

    private ScrollView scrollView = null;

    private FrameLayout listLayout = null;

    private lxITTView bleNameItem = null;
    private lxCenterItemView dashboardItem = null;
    private lxITBtnsView timeItem = null;
    private lxITBtnsView unitItem = null;
    private lxIIBtnsView languageItem = null;
    private lxBatStateView batteryItem = null;
    private lxRlTextBtn versionButton = null;
    /**
     * Preference key that setKmhUnit writes and loadKmhUnit reads.
     */
    private static final String UNIT_KEY = "eUnitKey";

    public SetUpListener listener = null;
    /**
     * Shared by all instances; holds the tapped time button index, starts at 0 and stays in memory
     * only, since setTimeMode does not write it to PrefsStore.
     */
    private static int timeMode = 0;
    private boolean recState = false;

    private float rowHeight = 0;

    /**
     * Last car data passed to updateBatteryTime, kept so refreshTexts and setLayoutParams can
     * rebuild the ride-time text; null shows zero time.
     */
    private lxMjxCarPro carInfo = null;

    /**
     * Shared by all instances; 1 means metric (km, km/h) and any other value imperial, e.g. 0
     * gives "mi" and "mph". It stays 1 until loadKmhUnit reads the stored value.
     */
    private static int kmhUnit = 1;
    private static final int ZERO = 0;
    private static final int ONE = 1;

    public static int getKmhUnit() {
        return kmhUnit;
    }
    private static final String TIME_MODE_KEY = "eTimeModeKey";
    public static int getTimeMode() {
        return timeMode;
    }
    public static String getDistanceUnit(){//km
        return isKmhUnit() ? "km" : "mi";
    }
    public static String getSpeedUnit(){//km/h
        return isKmhUnit() ? "km/h" : "mph";
    }
    public static boolean isKmhUnit(){
        return kmhUnit == ONE;
    }
    public static void prepare(@NonNull  Context context){

    }
    /**
     * Every callback checks listener for null first, so with no listener taps only change local
     * state.
     */
    public interface SetUpListener{
        void onAction(lxSetUpWds setUp, SetUpAction action);
    }
    /**
     * Null is sent when a tap outside the panel closes it; the other values name the row or help
     * control that was tapped.
     */
    public enum SetUpAction{
        Null,
        Help, BleName, Dashboard, Battery, BatHelp,
        TimeMode, TimeHelp,
        SwUnit, UnitHelp,
        Language,
    }
    /**
     * Falls back to 1 (metric) when nothing is stored and when the stored object is not an
     * Integer.
     */
    public static void loadKmhUnit(@NonNull Context context){
        Object obj = PrefsStore.get(context, UNIT_KEY, 1);
        kmhUnit = (obj instanceof Integer) ? ((Integer) obj) : 1;
    }

    /**
     * Only updates the shared field; the context argument is not used and nothing is persisted.
     */
    public static void setTimeMode(@NonNull Context context, int timeMode) {
        lxSetUpWds.timeMode = timeMode;
    }

    /**
     * Updates the shared field and persists it, so the next initView restores it through
     * loadKmhUnit.
     */
    public static void setKmhUnit(@NonNull Context context, int kmhUnit) {
        lxSetUpWds.kmhUnit = kmhUnit;
        PrefsStore.put(context, UNIT_KEY, kmhUnit);
    }

    /**
     * Input is always km/h; the current shared unit picks the metric or imperial conversion from
     * ViewStyleUtils.
     */
    public static double convertSpeed(@NonNull Context context, double kmhSpeed) {
        return isKmhUnit() ? ViewStyleUtils.toMetricSpeed(kmhSpeed) : ViewStyleUtils.toImperialSpeed(kmhSpeed);
    }

    public static double convertDistance(@NonNull Context context, double kmDistance) {
        return isKmhUnit() ? ViewStyleUtils.toMetricDistance(kmDistance) : ViewStyleUtils.toImperialDistance(kmDistance);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void hide() {
        this.setVisibility(GONE);
    }
    /**
     * Counts only Locale entries until one has the same language as the given locale, and selects
     * that count; with English then Chinese and a Chinese locale, sel stops at 1. If nothing
     * matches, sel ends equal to the number of Locale entries. A null locale or empty language
     * code leaves the selection unchanged.
     */
    private void setLanguageSel(Locale locale) {
        if (locale == null)
            return;
        if (TextUtils.isEmpty(locale.getLanguage()))
            return;
        int sel = 0;
        for (Object obj : languageItem.getObjectList()) {
            if (obj instanceof Locale) {
                if (LocaleUtils.isSameLanguage(locale, (Locale) obj))
                    break;
                sel++;
            }
        }
        languageItem.setSelItem(sel);
    }

    /**
     * Returns English when the selected item's value is not a Locale.
     */
    public Locale getLanguageSel() {
        Object obj = languageItem.getSelItem().value;
        if (obj instanceof Locale)
            return (Locale) obj;
        return Locale.ENGLISH;
    }

    // Reloads all texts from the string resources
    public void refreshTexts() {
        titleText.setText(context.getString(R.string.wds_SetUpTitle));
        bleNameItem.setText(context.getString(R.string.wds_SetUpBleName));
        dashboardItem.setText(context.getString(R.string.wds_SetUpDashboard));
        timeItem.updateTexts();
        unitItem.updateTexts();
        languageItem.updateTexts();
        batteryItem.updateTexts();
        // Rebuilds the ride-time text so its hour and minute unit strings follow the new language.
        updateBatteryTime(carInfo);
    }

    /**
     * Each of the three constructors ends in initView, so all child views exist once construction
     * returns.
     */
    public lxSetUpWds(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxSetUpWds(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxSetUpWds(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Registers this panel as the item's listener and adds the item to parent only when parent is
     * non-null; a null parent returns a detached item.
     */
    private lxCenterItemView createItem(Context context, ViewGroup parent, int resIcon, String defText) {
        lxCenterItemView item = new lxCenterItemView(context);
        item.setup(resIcon, defText, null,
                Color.WHITE, 0xff666666);
        item.setRtextColor(Color.WHITE);
        item.listener = this;

        item.setTextScl(0.25f);

        if (parent != null) {
            parent.addView(item);
        }
        return item;
    }

    /**
     * The stored unit is loaded first so later layout passes select the right unit button. Rows
     * are created in stacking order inside listLayout within the scroll view, and setLayoutParams
     * gives them their size and position.
     */
    private void initView(@NonNull Context context) {
        this.context = context;
        loadKmhUnit(context);
        prepare(this.context);

        this.rootView = ViewFactory.createFrame(this.context, this, 0xff000000);
        // A click listener makes rootView consume taps on the panel itself, and onClick ignores
        // it, so only taps outside the panel reach this view and close it.
        this.rootView.setOnClickListener(this);
        this.titleBar = ViewFactory.createFrame(this.context, rootView, 0xff535353);
        this.titleText = ViewFactory.createTextView(this.context, titleBar, this.context.getString(R.string.wds_SetUpTitle),
                Color.WHITE, 0, null);
        this.helpButton = ViewFactory.createImgBtn(this.context, titleBar, false,
                R.mipmap.ic_help_nor, R.mipmap.ic_help_sel, this);
        this.scrollView = new ScrollView(this.context);
        this.rootView.addView(scrollView);
        scrollView.setBackgroundColor(Color.TRANSPARENT);

        this.listLayout = ViewFactory.createFrame(this.context, scrollView, Color.TRANSPARENT);
        //蓝牙名称
        this.bleNameItem = lxITTView.create(this.context, listLayout,
                R.mipmap.it_blename_icon, R.string.wds_SetUpBleName,
                0, 0, Color.WHITE, 0xff00aceb,
                null);
        //仪表界面类型
        this.dashboardItem = createItem(this.context, listLayout,
                R.mipmap.it_dial_icon, this.context.getString(R.string.wds_SetUpDashboard));

        //手动，半自动，全自动
        this.timeItem = lxITBtnsView.create(this.context, listLayout,
                R.mipmap.it_time_icon, R.string.wds_SetWatchtxt,
                0, 0, Color.WHITE, 0xff00aceb,
                R.string.wds_SetWatchManual, R.string.wds_SetWatchSemiAuto, R.string.wds_SetWatchFullAuto);
        //公制，英制
        this.unitItem = lxITBtnsView.create(this.context, listLayout,
                R.mipmap.it_unit_icon, R.string.wds_SetUpUnit,
                0, 0, Color.WHITE, 0xff00aceb,
                R.string.wds_SetUnitBritish, R.string.wds_SetUnitMetric);
        //英文 中文
        this.languageItem = lxIIBtnsView.create(this.context, listLayout,
                R.mipmap.it_lage_icon, R.string.wds_SetLanguage,
                0, 0, 0xff00aceb,
                new lxIIBtnsView.ImgItem(R.mipmap.btn_lage_en, Locale.ENGLISH),
                new lxIIBtnsView.ImgItem(R.mipmap.btn_lage_zh, Locale.CHINESE));

        //电池+骑行时间
        batteryItem = lxBatStateView.create(this.context, listLayout,
                R.mipmap.it_car_icon, R.string.wds_SetUpBatteryHealth,
                0, 0);

        bleNameItem.listener = this;

        bleNameItem.setTvGy(Color.WHITE);
        timeItem.setBtnsGyR(false);
        unitItem.setBtnsGyR(false);
        languageItem.setBtnsGyR(false);

        batteryItem.setRtextGy(1);
        batteryItem.setVlTscl(0.33f);

        this.versionButton = ViewFactory.addTextBtn(context, listLayout,
                null, "NO. V1.0.4(34)", null);

        timeItem.listener = this;
        unitItem.listener = this;
        languageItem.listener = this;
        batteryItem.listener = this;

        versionButton.setColors(0xffffffff, -1, 0x30ffffff);
        versionButton.setTscl(0.25f);
        versionButton.setValueRPdScl(1);

        // Taps on the full-size outer view arrive in onClick as v == this, which hides the panel.
        this.setOnClickListener(this);

        Logger.debug(TAG, "onInitView: getKmhUnit:%d", getKmhUnit());
        // Starts hidden until show is called. The dashboard row is hidden too, so setLayoutParams
        // skips its slot unless its visibility changes.
        setVisibility(GONE);
        dashboardItem.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        // Hides first, then reports Null, so the listener sees the panel already gone.
        if (v == this) {
            hide();
            if (listener != null) {
                listener.onAction(this, SetUpAction.Null);
            }
        } else if (v == helpButton) {
            if (listener != null) {
                listener.onAction(this, SetUpAction.Help);
            }
        }
    }
    @Override
    public void onHelpClick(lxITBtnsView itemView) {
        if (itemView == timeItem) {
            if (listener != null) {
                listener.onAction(this, SetUpAction.TimeHelp);
            }
        } else if (itemView == unitItem) {
            if (listener != null) {
                listener.onAction(this, SetUpAction.UnitHelp);
            }
        }
    }
    @Override
    public void onBatItemClick(lxBatStateView itemView, int index) {
        if (itemView == batteryItem) {
            if (listener != null) {
                // Index 0 reports Battery; any other index reports BatHelp.
                listener.onAction(this, index == 0 ? SetUpAction.Battery : SetUpAction.BatHelp);
            }
        }
    }
    @Override
    public void onHelpClick(lxIIBtnsView itemView) {

    }
    @Override
    public void onTextItemClick(lxITTView itemView, int index) {
        if (itemView == bleNameItem) {
            // Only index 0 of the name row reports BleName; other indexes are ignored.
            if (index == 0) {
                if (listener != null) {
                    listener.onAction(this, SetUpAction.BleName);
                }
            }
        }
    }
    @Override
    public void onBtnClick(lxITBtnsView itemView, lxBtn btn) {
        if (itemView == timeItem) {
            // The tapped button's index becomes the time mode before the listener is told.
            setTimeMode(context, btn.index);
            if (listener != null) {
                listener.onAction(this, SetUpAction.TimeMode);
            }
        } else if (itemView == unitItem) {
            // The tapped button's index is stored and persisted as the unit, so index 1 makes
            // isKmhUnit true; setLayoutParams selects the same index back with
            // setSelItem(kmhUnit).
            setKmhUnit(context, btn.index);
            if (listener != null) {
                listener.onAction(this, SetUpAction.SwUnit);
            }
        }
    }
    @Override
    public void onImgClick(lxIIBtnsView itemView, lxImg btn) {
        // The locale is not applied here; the listener reads it through getLanguageSel.
        if (itemView == languageItem) {
            if (listener != null) {
                listener.onAction(this, SetUpAction.Language);
            }
        }
    }
    @Override
    public void onCenterItemClick(lxCenterItemView itemView) {
        if (itemView == dashboardItem) {
            if (listener != null) {
                listener.onAction(this, SetUpAction.Dashboard);
            }
        }
    }

    /**
     * dialType is a string resource id resolved with getString; setDashboard takes the same form.
     */
    public void show(String bleName, int dialType) {
        this.bleNameItem.setRText(bleName);
        this.dashboardItem.setRText(this.context.getString(dialType));
        setVisibility(VISIBLE);
    }

    public void setDashboard(int dialType) {
        this.dashboardItem.setRText(this.context.getString(dialType));
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // MATCH_PARENT and WRAP_CONTENT are negative, so only explicit pixel sizes lay out the
        // children.
        float vWidth = params.width;
        float vHeight = params.height;
        if (vWidth < 0 || vHeight < 0)
            return;

        // Example: 1000 x 600 params give a 700-wide panel at x 300 (frame width 702), a 66-high
        // title with 26.4 px text, and an 85.8 px help button at x 614.2.
        float winWidth = vWidth * 0.7f;
        float winHeight = vHeight * 0.11f;

        float titleTxtSize = winHeight * 0.4f;
        float buttonSize = winHeight * 1.3f;

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTxtSize);

        ViewFactory.setFrame((vWidth - winWidth), 0, winWidth + 2, vHeight, rootView);
        ViewFactory.setFrame(0, 0, winWidth, winHeight, titleBar);
        ViewFactory.setFrame(0, 0, winWidth, winHeight, titleText);
        ViewFactory.setFrame(winWidth - buttonSize, 0, buttonSize, winHeight, helpButton);

        ViewFactory.setFrame(0, winHeight, winWidth, vHeight - winHeight, scrollView);
        ViewFactory.setFrame(0, 0, -2, -2, listLayout);
        // With the same numbers, rows are 99 high and 673.6 wide from x 13.2. With the dashboard
        // hidden, the six rows sit at y 0, 99, 198, 297, 396 and 495.
        float row = winHeight * 1.5f;
        float itemW = winWidth - titleTxtSize;
        this.rowHeight = row * 0.75f;

        float itemX = (titleTxtSize / 2);
        float itemY = 0;
        ViewFactory.setFrame(itemX, itemY, itemW, row, bleNameItem);
        itemY += row;
        if (dashboardItem.getVisibility() == View.VISIBLE) {
            ViewFactory.setFrame(titleTxtSize, itemY, itemW, row, dashboardItem);
            itemY += row;
        }
        ViewFactory.setFrame(itemX, itemY, itemW, row, timeItem);
        itemY += row;
        ViewFactory.setFrame(itemX, itemY, itemW, row, unitItem);
        itemY += row;
        ViewFactory.setFrame(itemX, itemY, itemW, row, batteryItem);
        itemY += row;
        ViewFactory.setFrame(itemX, itemY, itemW, row, languageItem);
        itemY += row;
        ViewFactory.setFrame(itemX, itemY, itemW, row, versionButton);
        // Each layout pass re-selects the language from the app locale (English fallback), and the
        // time mode and unit from the shared fields, so choices made in other instances show here.
        setLanguageSel(LocaleUtils.getAppLocale(this.context, Locale.ENGLISH));
        timeItem.setSelItem(timeMode);
        unitItem.setSelItem(kmhUnit);

        updateBatteryTime(carInfo);
    }

    /**
     * While rec is true the time-mode row is disabled; false enables it again.
     */
    public void setRecState(boolean rec) {
        this.recState = rec;
        timeItem.setEnable(!this.recState);
    }

    /**
     * Treats optTms as seconds: hours are not wrapped, minutes are taken modulo 60 and seconds are
     * dropped. With units "h" and "m", 3725 gives "  1h  2m". A null carInfo shows zeros.
     */
    public void updateBatteryTime(lxMjxCarPro carInfo) {
        this.carInfo = carInfo;
        long batteryTime = this.carInfo != null ? this.carInfo.mDevInFo.batTms : 0;
        long rideTime = this.carInfo != null ? this.carInfo.mDevInFo.optTms : 0;
        long batHours = batteryTime / 3600;
        long batMinute = (batteryTime / 60) % 60;
        long batSecond = batteryTime % 60;
        long rdHours = rideTime / 3600;
        long rdMinute = (rideTime / 60) % 60;
        long rdSecond = rideTime % 60;
        String hourUnit = context.getString(R.string.time_H);
        String minuteUnit = context.getString(R.string.time_M);
        String secondUnit = context.getString(R.string.time_S);

        String txt = String.format(Locale.ENGLISH, "%3d%s %2d%s", rdHours, hourUnit, rdMinute, minuteUnit);

        // %3d pads hours to at least three characters, so for values under 1000 the hour unit
        // starts at index 3, as in "  1h".
        int hourStart = txt.lastIndexOf(hourUnit);
        int hourEnd = hourStart + hourUnit.length();
        // minuteUnit ends txt, so minuteStart is always txt.length() - minuteUnit.length() and
        // minuteEnd is the end of the text.
        int minuteStart = txt.lastIndexOf(minuteUnit);
        int minuteEnd = minuteStart + minuteUnit.length();
        Spannable span = new SpannableStringBuilder(txt);
        int flag = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
        // Digits and padding get 60 px and each unit string gets 40 px, because
        // AbsoluteSizeSpan(int) sizes are in pixels.
        span.setSpan(new AbsoluteSizeSpan(60), 0, hourStart, flag);
        span.setSpan(new AbsoluteSizeSpan(40), hourStart, hourEnd, flag);
        span.setSpan(new AbsoluteSizeSpan(60), hourEnd, minuteStart, flag);
        span.setSpan(new AbsoluteSizeSpan(40), minuteStart, minuteEnd, flag);

        batteryItem.setVlText(span);
    }
}
