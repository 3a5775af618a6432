/*
 * Builds and drives a dashboard view: a dial panel with a needle, a two-digit speed, a two-digit
 * max speed and a battery icon, a map layer under a top bar, a row of status and toggle buttons,
 * and a map-type popup. initViews creates the views from every constructor, and setLayoutParams
 * positions them all from the given width and height. The host pushes data through the lxTheme
 * overrides, which read the shared lxTheme.themeState. User actions go back as ThemeEvent values
 * through listener.onThemeEvent or sendBtnEvent. setThrottle only stores a value; a NeedleThread,
 * running between startUpdate and stopUpdate, eases the needle toward it and posts rotations to
 * the UI thread.
 */
package com.elbelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lxPro.lxMjxCarPro;
import com.lxView.lxImg;
import com.lxView.lxTSwitchView;
import com.mjx.blecar.R;
import com.velneRia.lxTextImg;
import com.velneRia.lxTimeView;
import com.velneRia.lxTurnView;
import com.zenvirex.lxSetUpWds;

import java.util.Locale;

import unnamed.BitmapImageSpan;
import unnamed.ViewStyleUtils;
import unnamed.ViewFactory;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import unnamed.Logger;
import unnamed.PrefsStore;

/**
 * The three listener interfaces let this view receive switch callbacks (left empty), status
 * changes from timeView, and clicks on the two lxTextImg buttons, gps and bat.
 */
public class lxStandardTheme extends lxTheme implements lxTSwitchView.SwitchListener, lxTimeView.StatusListener, lxTextImg.TextClickListener {
    //控件
    private ViewGroup mainLayout = null;
    /**
     * dialPanel and topBar are both children of mainLayout; showMap switches between dial and map
     * by calling bringToFront on one or the other.
     */
    private ViewGroup dialPanel = null;
    private ImageView dialBg = null;
    private ImageView dialFace = null;
    private ImageView needle = null;
    private ImageView batteryIcon = null;
    /**
     * speedDigit1 holds the ones digit and sits right of the centre line; speedDigit2 holds the
     * tens digit and sits left of it (see setLayoutParams and setSpeed).
     */
    private ImageView speedDigit1 = null;
    private ImageView speedDigit2 = null;
    private TextView speedUnitText = null;
    private ViewGroup maxSpeedPanel = null;
    private ImageView maxSpeedIcon = null;
    private lxImg maxSpeedResetBtn = null;
    /**
     * As with the speed digits, maxSpeedDigit1 gets the ones digit and maxSpeedDigit2 the tens
     * digit in setMaxSpeed.
     */
    private ImageView maxSpeedDigit1 = null;
    private ImageView maxSpeedDigit2 = null;
    private lxTurnView turnView = null;
    private ViewGroup topBar = null;
    /**
     * getMapView hands this container to the host. It lives inside topBar, so it is only seen
     * while topBar is in front.
     */
    private ViewGroup mapContainer = null;
    private ViewGroup blackBar = null;
    private ImageView topline = null;
    private lxImg mapty = null;
    private lxImg path = null;
    private lxImg mapct = null;
    private lxImg recd = null;
    private lxTimeView timeView = null;
    private lxImg swMap = null;
    private lxImg ble = null;
    private lxTextImg gps = null;
    private lxImg lam = null;
    private lxImg tim = null;
    private lxTextImg bat = null;
    private lxImg rcl = null;
    private lxImg set = null;
    private lxImg mct = null;
    private lxImg err = null;
    /**
     * mapty_bg is a full-size overlay that carries the popup mapty_ly; setMapTextBgShow toggles
     * it, and a tap on the overlay itself closes it.
     */
    private ViewGroup mapty_bg = null;
    private ViewGroup mapty_ly = null;
    private ViewGroup mapty_ly1 = null;
    private TextView mapty_title = null;
    private TextView mapty_type1 = null;
    private TextView mapty_type2 = null;
    private ViewGroup mapty_dv = null;
    private TextView addme_txt = null;
    /**
     * Written by setThrottle on the caller's thread and read by NeedleThread on every tick;
     * setThrottle keeps it within 0..1.
     */
    private float mThrottle = 0.0f;
    private final Handler handler = new Handler();
    /**
     * Null while no animation thread runs; only startNeedleThread and stopNeedleThread assign it.
     */
    private NeedleThread needleThread = null;

    @Override
    public void setCarPro(boolean isCar, lxMjxCarPro proMjxCar) {
        super.setCarPro(isCar, proMjxCar);
    }

    @Override
    public void startUpdate() {
        // setThrottle does not redraw, so the needle moves only while the thread started here is
        // alive.
        startNeedleThread();
    }

    @Override
    public void stopUpdate() {
        stopNeedleThread();
    }

    @Override
    public void updateState(ThemeState state) {
        // Both digit pairs are redrawn from the state, and then the same state object is handed to
        // timeView.
        setSpeed(state.speed);
        setMaxSpeed(state.maxSpeed);
        timeView.setTheme(state);
    }

    @Override
    public void resetState() {
        // The shared state is reset in place and then redrawn, so every reader of
        // lxTheme.themeState sees the cleared values; maxSpeedResetBtn also comes here.
        ThemeState state = lxTheme.themeState;
        state.reset();
        updateState(state);
    }

    @Override
    public void clearTime() {
        timeView.resetState();
    }

    @Override
    public void setBleConnected(boolean bState) {
        super.setBleConnected(bState);
        setBleState(bState);
    }

    public void setBleState(boolean state) {
        // imgState chooses between the two ble images (1 connected, 0 not), while setBleResult
        // only changes opacity.
        ble.imgState = state ? 1 : 0;
    }

    @Override
    public void setBleResult(boolean success) {
        // A failed result leaves the icon at 20% opacity instead of hiding it.
        ble.setAlpha(success ? 1.0f : 0.2f);
    }

    @Override
    public void showDefaultState() {
        // Puts the indicators into their "all good" look: gps at image state 1 and full opacity,
        // lam and rcl selected, bat at its highest state 2.
        gps.setState(1);
        gps.setAlpha(1.0f);
        lam.setSel(true);
        bat.setState(2);
        rcl.setSel(true);
    }

    @Override
    public void setGpsState(boolean bfind, int num, boolean bgood) {
        // Finding a fix picks the image and signal quality picks the opacity, so a found but poor
        // fix shows the found image dimmed to 0.2.
        gps.setState(bfind ? 1 : 0);
        gps.setAlpha(bgood ? 1.0f : 0.2f);
    }

    @Override
    public void refreshData() {
        updateState(lxTheme.themeState);
        timeView.refresh();
    }

    @Override
    public void closeTime() {
        // The timer data is cleared before the button is deselected and its panel hidden.
        clearTime();
        tim.setSel(false);
        timeView.setPanelVisible(false);
    }

    @Override
    public void setRcState(boolean state) {
        // Like setBleResult, the rc state only dims the button and leaves its selection alone.
        rcl.setAlpha(state ? 1.0f : 0.2f);
    }

    @Override
    public void setBattery(int pow) {
        //电池
        int level = (pow < 0) ? 0 : ((pow > 8) ? 8 : pow);
        // level is pow clamped to 0..8 and chooses the image named battery0_<level>; a zero id
        // from the lookup falls back to battery0_0. For example, pow 12 gives battery0_8.
        int resId = ViewFactory.getMipmapId(
                themeContext, "battery0_" + level);
        batteryIcon.setImageResource(resId != 0 ? resId : R.mipmap.battery0_0);
        // bat has three states: -1 gives 2, any other value up to 2 (negative values included)
        // gives 0, 3..4 gives 1, and 5 or more gives 2. For example, pow 3 shows battery0_3 with
        // bat state 1.
        if (pow == -1) {
            bat.setState(2);
        } else if (pow <= 2) {
            bat.setState(0);
        } else if (pow <= 4) {
            bat.setState(1);
        } else {
            bat.setState(2);
        }
    }

    @Override
    public void setThrottle(float gas) {
        // The value is clamped to 0..1 and only stored; NeedleThread picks it up on its next tick.
        gas = (gas < 0.0f) ? 0.0f : (gas > 1.0f ? 1.0f : gas);
        this.mThrottle = gas;
    }

    @Override
    public void setTurn(float val) {
        // Turn input is clamped to -1..1 before it reaches turnView. For example, 1.7 becomes 1.0.
        val = (val < -1.0f) ? -1.0f : ((val > 1.0f) ? 1.0f : val);
        this.turnView.setValue(val);
    }

    @Override
    public void setLamOnOff(boolean onOff) {
        lam.setSel(onOff);
    }

    /**
     * These getters forward to timeView, which keeps the elapsed time and the distance and speed
     * figures of the timed run.
     */
    @Override
    public long getTimePtsTms() {
        return timeView.getPtsTms();
    }

    @Override
    public double getTimeTolDist() {
        return timeView.getTolDst();
    }

    @Override
    public double getTimeMaxDist() {
        return timeView.getMaxDst();
    }

    @Override
    public double getTimeAvgSp() {
        return timeView.getAvgSp();
    }

    @Override
    public double getTimeMaxSp() {
        return timeView.getMaxSp();
    }

    /**
     * Gives the same value as getTimeOnOff; both read timeView's on/off flag.
     */
    @Override
    public boolean isTimeRunning() {
        return timeView.getTimeOnOff();
    }

    @Override
    public void setRcOnOff(boolean onOff) {
        rcl.setSel(onOff);
    }

    @Override
    public void setTimeOnOff(boolean onOff) {
        timeView.setTimeOnOff(onOff);
    }

    @Override
    public boolean getTimeOnOff() {
        return timeView.getTimeOnOff();
    }

    @Override
    public void setTimeMode(int mode) {
        timeView.setTimeMode(mode);
    }

    @Override
    public void onSwitch(lxTSwitchView tswitch, int onOff) {

    }

    @Override
    public boolean getRecState() {
        // Recording state is read straight from recd's selection, which the recd click branch sets
        // from the listener's answer.
        return recd.getSel();
    }

    @Override
    public ViewGroup getMapView() {
        return mapContainer;
    }

    @Override
    public void updateLanguage() {
        // Reloads the popup's three strings from resources and lets timeView refresh its own
        // labels after a language change.
        mapty_title.setText(R.string.mapTypeV_title1);
        mapty_type1.setText(R.string.mapTypeV_type1);
        mapty_type2.setText(R.string.mapTypeV_type2);
        timeView.resetLabels();
    }

    @Override
    public void onStatusChanged(lxTimeView stdView, lxTimeView.Status status) {
        // Only Reset and AvgSpErr are turned into ThemeEvents; every other status is ignored. No
        // event is sent while listener is null.
        switch (status) {
            case Reset:
                //定时重置处理
                if (listener != null) {
                    listener.onThemeEvent(this, false, com.elbelix.ThemeEvent.eTimReset);
                }
                break;
            case AvgSpErr:
                if (listener != null) {
                    listener.onThemeEvent(this, false, com.elbelix.ThemeEvent.eAvgSpErr);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTextImgClick(lxTextImg textImg) {
        // Only gps and bat are created by createTextImg with this as their listener, so these are
        // the two clicks that can arrive here.
        if (textImg == gps) {
            sendBtnEvent(false, com.elbelix.ThemeEvent.eBtnEvGps);
        } else if (textImg == bat) {
            sendBtnEvent(false, com.elbelix.ThemeEvent.eBtnEvBat);
        }
    }

    // 指针平滑跟随油门值转动
    public class NeedleThread extends Thread {
        /**
         * Set by stopNeedleThread together with interrupt(); the interrupt breaks the sleep, so
         * the loop ends without waiting a full tick.
         */
        public boolean stopRequested = false;
        /**
         * Starting at 0 makes the first time check pass at once, so the first step happens on the
         * first loop.
         */
        private long lastUpdateTime = 0;
        /**
         * Kept in the same 0..1 throttle units as mThrottle, not in degrees; it is converted to
         * degrees only when posted.
         */
        private float currentAngle = 0.0f;
        /**
         * One step per tick of at least 10 ms, so a full sweep from 0 to 1 takes 50 ticks, at
         * least half a second.
         */
        private float stepSize = 0.02f; // 渐变速度

        private NeedleThread() {
        }

        @Override
        public void run() {
            while (!stopRequested) {
                try {
                    Thread.sleep(2); // 休眠2毫秒
                } catch (Exception e) {
                    // An interrupt from stopNeedleThread lands here and ends the loop.
                    break;
                }
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastUpdateTime >= 10) { // 限制刷新率为10ms一次
                    lastUpdateTime = currentTime;
                    // changed is taken before the step, so the final snap onto mThrottle is still
                    // posted; after that the two values match and nothing more is posted until the
                    // throttle changes.
                    boolean changed = Math.abs(currentAngle - mThrottle) > 0.001f;
                    // Moves by a fixed step while farther than stepSize, then snaps. For example,
                    // from 0 toward 0.5 it climbs 0.02 per tick and lands on 0.5 after about 25
                    // ticks.
                    if (Math.abs(currentAngle - mThrottle) > stepSize) {
                        if (currentAngle < mThrottle) {
                            currentAngle += stepSize;
                        } else if (currentAngle > mThrottle) {
                            currentAngle -= stepSize;
                        }
                    } else {
                        currentAngle = mThrottle;
                    }
                    if (changed)
                        needle.post(new Runnable() {
                            @Override
                            public void run() {
                                // Maps 0..1 onto -210..0 degrees: angle * 210 - 210, so throttle 0
                                // gives -210, 0.5 gives -105 and 1 gives 0.
                                needle.setRotation(currentAngle * -NEEDLE_START_ANGLE + NEEDLE_START_ANGLE);
                            }
                        });
                }
            }
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // super runs first; negative sizes such as MATCH_PARENT or WRAP_CONTENT carry no pixel
        // size, so layout stops there and waits for a call with real dimensions.
        super.setLayoutParams(params);
        float rlW = params.width;
        float rlH = params.height;
        if (rlW < 0 || rlH < 0)
            return;
        // Every size is derived from the height rlH. For example, rlH 1000 gives btnIcoTop about
        // 94.1, btnIcoW 122.3, a dial height of 1000 - 2*94.1 = 811.9 and a dial width of about
        // 2554.
        float mth = 0.09407338f;
        float btnIcoTop = rlH * mth;
        float btnIcoW = btnIcoTop * 1.3f;
        float dialH = rlH - btnIcoTop * 2;
        float dialW = dialH * 3.1460674f;
        float needleH = 0.029213483f * dialH;
        float needleW = needleH * 23.076923f;
        float msh = 0.37078652f;
        float batteryH = dialH * msh;
        float batteryW = batteryH * 0.4848485f;
        float centerX = rlW / 2.0f;
        float batteryHx = centerX - dialH * 0.53932583f;
        float batteryHy = dialH * 0.4775281f;
        float unitmargin = dialH * 0.011235955f;
        float rateY = 0.14606741f;
        float numH = rateY * dialH;
        // With dialH 811.9, numH is about 118.6, the margin is 9.1 and each digit is about 100.3
        // tall and 69.0 wide.
        float numDigitH = numH - unitmargin * 2;
        float numMarginYt = dialH * 0.14044943f + unitmargin;
        float numW = numDigitH * 0.6880734f;
        float bottomtip = numH * 0.30769232f;
        float btnSpace = btnIcoTop * 0.3f;
        float sth = rlH * 0.10348071f;
        float temW = dialH * 0.03820225f;
        float stmW = sth * 6.818182f;
        float maxspW = temW * 4.117647f;
        float maxspy = dialH * 0.8483146f;
        float maxspWt = temW * 0.7058824f;
        Logger.debug(TAG, "setLayoutParams: %.1f %.1f  btnH:%.1f-%.1f dialH:%.1f-%.1f idn:%.1f", rlW, rlH, btnIcoTop, btnIcoW, dialH, dialW, btnSpace);
        ViewFactory.setFrame(0, 0, rlW, rlH, mainLayout);
        ViewFactory.setFrame(0, 0, rlW, rlH, dialPanel);
        ViewFactory.setFrame(0, 0, rlW, rlH, topBar);
        ViewFactory.setFrame(0, 0, rlW, rlH, mapContainer);
        ViewFactory.setFrame(0, 0, rlW, rlH, dialBg);
        ViewFactory.setFrame(0, 0, rlW, rlH, timeView);
        // The dial face is centred horizontally with its own width, so a dial wider than the view
        // starts at a negative x and overflows on both sides equally.
        ViewFactory.setFrame((rlW - dialW) / 2.0f, btnIcoTop, dialW, dialH, dialFace);
        ViewFactory.setFrame(batteryHx, batteryHy + btnIcoTop, batteryW, batteryH, batteryIcon);
        // The needle is centred on the whole view, not on the dial face, so it rotates about the
        // view's centre.
        ViewFactory.setFrame((rlW - needleW) / 2.0f, (rlH - needleH) / 2.0f, needleW, needleH, needle);
        // The two digits sit just below the vertical centre, split at centerX, with the unit text
        // under both spanning two digit widths.
        float numMarginTop = rlH / 2.0f + numMarginYt;
        ViewFactory.setFrame(centerX, numMarginTop, numW, numDigitH, speedDigit1);
        float numx = centerX - numW;
        ViewFactory.setFrame(numx, numMarginTop, numW, numDigitH, speedDigit2);
        ViewFactory.setFrame(numx, numMarginTop + numDigitH + unitmargin, numW * 2, bottomtip, speedUnitText);
        float maxspPad = temW * 2;
        float maxspH = temW + maxspPad;
        // The max-speed panel is centred under the dial. Its children use offsets local to the
        // panel, and temW serves as their inner margin.
        ViewFactory.setFrame((rlW - maxspW) / 2.0f - temW, btnIcoTop + maxspy - temW, maxspW + maxspPad, maxspH, maxSpeedPanel);
        float maxspiltx = temW + 0.0f;
        ViewFactory.setFrame(maxspiltx, maxspiltx, maxspW, temW, maxSpeedIcon);
        ViewFactory.setFrame(temW + maxspWt, maxspiltx, maxspWt, temW, maxSpeedDigit1);
        ViewFactory.setFrame(maxspiltx, maxspiltx, maxspWt, temW, maxSpeedDigit2);
        ViewFactory.setFrame(temW + maxspW - temW - temW, temW - temW, maxspH, maxspH, maxSpeedResetBtn);
        // The padding shrinks the reset image inside its square frame while keeping the whole
        // square tappable.
        int resetPad = (int) temW;
        maxSpeedResetBtn.setPadding(resetPad, resetPad, resetPad, resetPad);
        // turnView is centred along the bottom edge with a height of about 10% of rlH.
        ViewFactory.setFrame((rlW - stmW) / 2.0f, rlH - sth, stmW, sth, turnView);
        // Popup sizes all follow from tmdh. For example, rlH 1000 gives tmdh 423.3, width 635, row
        // unit tmdpd 84.7, title height 63.5, panel height 211.7 and corner radius 42.3.
        float barH = btnIcoTop * 1.25f;
        float tmdh = rlH * 0.4233302f;
        float tmdw = tmdh * 1.5f;
        float tmdpd = tmdh / 5.0f;
        float tmdpdx = tmdpd * 0.2f;
        float tmdpdy = tmdpd * 0.75f;
        float tmdwi = tmdw - tmdpdx * 2;
        float tmdwh = tmdwi / 2.0f;
        float tmdhi = tmdpd * 2.5f;
        // This must be set before the setMapType(0) call further down, because setMapType reads it
        // for the option backgrounds' corner radius.
        pathmcBgRadius = tmdpd / 2;
        ViewFactory.setFrame(0, 0, rlW, barH, blackBar);
        ViewFactory.setFrame(0, barH, rlW, btnIcoTop * 0.06f, topline);
        float topBtnY = barH + btnSpace;
        // The map buttons sit below the black bar in topBar, so they are seen only while the map
        // layer is in front.
        ViewFactory.setFrame(btnIcoW, topBtnY, btnIcoW, btnIcoTop, mapty);
        float btnIcoW2 = btnIcoW * 2;
        ViewFactory.setFrame(btnIcoW2 + btnSpace, topBtnY, btnIcoW, btnIcoTop, path);
        float bottomY = rlH - btnIcoTop;
        float bottomBtnY = bottomY - btnSpace;
        // recd and mapct are placed on one bottom row, each shifted one more btnSpace to the right
        // than the slot before it.
        ViewFactory.setFrame(btnIcoW + btnSpace * 2, bottomBtnY, btnIcoW, btnIcoTop, recd);
        ViewFactory.setFrame(btnIcoW2 + btnSpace * 3, bottomBtnY, btnIcoW, btnIcoTop, mapct);
        ViewFactory.setFrame(0, 0, rlW, rlH, mapty_bg);
        ViewFactory.setFrame(btnIcoW / 2f, barH + btnIcoTop + btnSpace * 2, tmdw, tmdhi, mapty_ly);
        ViewFactory.setFrame(0, 0, tmdw, tmdhi, mapty_ly1);
        ViewFactory.setFrame(tmdpdx, 0, tmdwi, tmdpdy, mapty_title);
        float typeY = tmdpdy * 1.5f + 0;
        ViewFactory.setFrame(tmdpdx, typeY, tmdwh, tmdpd, mapty_type1);
        ViewFactory.setFrame(tmdpdx + tmdwh, typeY, 1, tmdpd, mapty_dv);
        ViewFactory.setFrame(tmdpdx + tmdwh, typeY, tmdwh, tmdpd, mapty_type2);
        ViewStyleUtils.setRoundBackground(0xFF000000, 0, 0, tmdpdy * 0.5f, mapty_ly1);
        speedUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomtip * 0.55f);
        mapty_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, tmdpdy * 0.45f);
        mapty_type1.setTextSize(TypedValue.COMPLEX_UNIT_PX, tmdpd * 0.4f);
        mapty_type2.setTextSize(TypedValue.COMPLEX_UNIT_PX, tmdpd * 0.4f);
        // Every layout pass highlights the first map option again and sends eMapType0 to the
        // listener.
        setMapType(0);//设置默认值  显示默认地图
        // The left group (ble, gps, lam, tim) starts btnSpace from the left edge, one btnIcoW
        // apart along the top edge.
        ViewFactory.setFrame(btnSpace, 0, btnIcoW, btnIcoTop, ble);
        float gpsX = btnSpace + btnIcoW;
        ViewFactory.setFrame(gpsX, 0, btnIcoW, btnIcoTop, gps);
        float lamX = gpsX + btnIcoW;
        ViewFactory.setFrame(lamX, 0, btnIcoW, btnIcoTop, lam);
        ViewFactory.setFrame(lamX + btnIcoW, 0, btnIcoW, btnIcoTop, tim);
        // The right group starts four icon widths from the right edge, so mct ends exactly
        // btnSpace from it. For example, rlW 2000 and rlH 1000 give batX about 1482.6, and mct
        // ends at 1971.8.
        float batX = rlW - btnSpace - btnIcoW * 4;
        ViewFactory.setFrame(batX, 0, btnIcoW, btnIcoTop, bat);
        float rclX = batX + btnIcoW;
        ViewFactory.setFrame(rclX, 0, btnIcoW, btnIcoTop, rcl);
        float setX = rclX + btnIcoW;
        ViewFactory.setFrame(setX, 0, btnIcoW, btnIcoTop, set);
        ViewFactory.setFrame(setX + btnIcoW, 0, btnIcoW, btnIcoTop, mct);
        ViewFactory.setFrame(btnSpace, bottomBtnY, btnIcoW, btnIcoTop, swMap);
        // err is pinned to the bottom-right corner at the last row, unlike swMap, which is lifted
        // by btnSpace.
        ViewFactory.setFrame(rlW - btnIcoW - btnSpace, bottomY, btnIcoW, btnIcoTop, err);
        float addQQFontSize = btnIcoTop * 0.6f;
        addme_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, addQQFontSize * 0.55f);
        // The frame width adds 1.6 font sizes to the measured text width, which is read after the
        // new text size is applied.
        ViewFactory.setFrame(addQQFontSize, btnIcoTop + addQQFontSize, addQQFontSize * 1.6f + ViewStyleUtils.getTextWidth(addme_txt), addQQFontSize, addme_txt);
        float addQQStrokeWidth = addQQFontSize * 0.17f;
        ViewStyleUtils.setRoundBackground(0, 2, 0x66FFFFFF, addQQStrokeWidth, addme_txt);
        // The text is rebuilt with an icon scaled to btnIcoTop, so the icon follows the button
        // height on every layout.
        setAddQQText(btnIcoTop);
    }

    @Override
    public void setSpeed(double rt) {
        ThemeState state = lxTheme.themeState;
        int value = (int) Math.abs(state.convertSpeed(rt));
        int ones = value % 10;//个位数值
        int tens = (value / 10) % 10;//十位数值
        int resId = ViewFactory.getMipmapId(
                themeContext, "nb_" + ones);
        if (resId == 0) resId = R.mipmap.nb_0;
        // When the state is not valid, both digits show the nb_n image in place of numbers.
        speedDigit1.setImageResource(state.valid ? resId : R.mipmap.nb_n);
        resId = ViewFactory.getMipmapId(
                themeContext, "nb_" + tens);
        if (resId == 0) resId = R.mipmap.nb_0;
        speedDigit2.setImageResource(state.valid ? resId : R.mipmap.nb_n);
        // The unit label is set on every speed update, so a unit change in settings shows on the
        // next update.
        speedUnitText.setText(lxSetUpWds.getSpeedUnit());
    }

    /**
     * Same digit split as setSpeed but for the max-speed pair, with no unit label; it is private
     * and reached through updateState.
     */
    private void setMaxSpeed(double rt) {
        ThemeState state = lxTheme.themeState;
        int value = (int) Math.abs(state.convertSpeed(rt));
        int ones = value % 10;//个位数值
        int tens = (value / 10) % 10;//十位数值
        int resId = ViewFactory.getMipmapId(
                themeContext, "nb_" + ones);
        if (resId == 0) resId = R.mipmap.nb_0;
        maxSpeedDigit1.setImageResource(state.valid ? resId : R.mipmap.nb_n);
        resId = ViewFactory.getMipmapId(
                themeContext, "nb_" + tens);
        if (resId == 0) resId = R.mipmap.nb_0;
        maxSpeedDigit2.setImageResource(state.valid ? resId : R.mipmap.nb_n);
    }

    public void setMapType(int v) {
        float radius = pathmcBgRadius;
        // leftRadii has the radius in its first two and last two entries and rightRadii in its
        // middle four, so the two halves of the selector round opposite sides.
        float[] leftRadii = new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
        float[] rightRadii = new float[]{0, 0, radius, radius, radius, radius, 0, 0};
        int selectedBg = 0xFF646464;
        int normalBg = 0xFF282828;
        // The selected option is drawn in selectedBg, the other in normalBg. With v == 2, neither
        // is highlighted, but eMapType2 is still sent.
        ViewStyleUtils.setCornerBg(v == 0 ? selectedBg : normalBg, 0, 0, leftRadii, mapty_type1);
        ViewStyleUtils.setCornerBg(v == 1 ? selectedBg : normalBg, 0, 0, rightRadii, mapty_type2);
        // A value other than 0, 1 or 2 (for example 5) highlights neither option and still sends
        // eMapType0.
        com.elbelix.ThemeEvent event = com.elbelix.ThemeEvent.eMapType0;
        if (v == 1) event = com.elbelix.ThemeEvent.eMapType1;
        else if (v == 2) event = com.elbelix.ThemeEvent.eMapType2;
        if (null != listener)
            listener.onThemeEvent(this, true, event);
    }

    /**
     * Only 1 selects eMapData1; any other value, including 2, sends eMapData0. initViews calls it
     * with the value stored under mapDataKey.
     */
    public void setMapData(int v) {
        com.elbelix.ThemeEvent event = com.elbelix.ThemeEvent.eMapData0;
        if (v == 1) event = com.elbelix.ThemeEvent.eMapData1;
        if (null != listener)
            listener.onThemeEvent(this, true, event);
    }

    /**
     * Showing or hiding the map always closes the map-type popup first. The err button then gets a
     * different normal image for each mode, and its current selection is kept.
     */
    private void showMap(boolean b) {
        swMap.setSel(b);
        setMapTextBgShow(false);
        if (b) {
            topBar.bringToFront();
            err.setImgRes(err.getSel(), R.mipmap.btn_error_per, R.mipmap.btn_error_sel);
        } else {
            dialPanel.bringToFront();
            err.setImgRes(err.getSel(), R.mipmap.btn_error_nor, R.mipmap.btn_error_sel);
        }
    }

    /**
     * The mapty button's selection mirrors whether the popup is visible.
     */
    private void setMapTextBgShow(boolean b) {
        mapty.setSel(b);
        mapty_bg.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Sent as selected=true every time; the link's visibility is decided in checkShowAddQQBtn.
     */
    private final View.OnClickListener addQQClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == addme_txt) {
                sendBtnEvent(true, com.elbelix.ThemeEvent.eAddQQ);
            }
        }
    };

    /**
     * topBar, dialPanel and maxSpeedPanel also point here without a matching branch, so their taps
     * are taken and ignored.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == swMap) {
                // swMap's selection is the map-shown flag. Turning the map on also sends eMapReDef
                // and onMapShow; turning it off sends nothing.
                showMap(!swMap.getSel());
                if (swMap.getSel()) {
                    if (null != listener)
                        listener.onThemeEvent(lxStandardTheme.this, false, com.elbelix.ThemeEvent.eMapReDef);
                    if (null != listener)
                        listener.onMapShow(lxStandardTheme.this);
                }
            } else if (view == mapty) {
                setMapTextBgShow(!mapty.getSel());
            } else if (view == path) {

            } else if (view == mapct) {
                // A short tap on mapct sends eMapReDef; the long-press listener set in initViews
                // sends eMapReCar.
                if (null != listener)
                    listener.onThemeEvent(lxStandardTheme.this, false, com.elbelix.ThemeEvent.eMapReDef);
            } else if (view == recd) {
                // The listener's answer decides the new record state. Not recording and an answer
                // of true starts recording: recd is selected, tim is disabled and the timer panel
                // opens. Recording and an answer of false stops it and re-enables tim. Any other
                // combination, or a null listener while idle, changes nothing.
                boolean sel = recd.getSel();
                boolean succ = false;
                if (null != listener)
                    succ = listener.onThemeEvent(lxStandardTheme.this, sel, com.elbelix.ThemeEvent.eMapRecod);
                if (sel != succ) {
                    recd.setSel(succ);
                    tim.setEnable(!succ);
                    timeView.setRecState(succ);
                    if (succ) {
                        tim.setSel(true);
                        timeView.setPanelVisible(true);
                    }
                }
            } else if (view == mapty_ly) {

            } else if (view == mapty_bg) {
                // mapty_bg covers the view behind the popup, so a tap outside the panel closes it;
                // taps on mapty_ly go to its own empty branch and leave the popup open.
                setMapTextBgShow(false);
            } else if (view == maxSpeedPanel) {

            } else if (view == maxSpeedResetBtn) {
                // Clears the shared state, including the max speed, and redraws.
                resetState();
            } else if (view == mapty_type1) {
                // Picking an option updates the highlight and sends the map-type event; the popup
                // stays open until closed.
                setMapType(0);
            } else if (view == mapty_type2) {
                setMapType(1);
            }
        }
    };

    /**
     * Handles the buttons whose userTag holds a ThemeEvent. Views that are not lxImg, or that
     * carry no ThemeEvent tag, are ignored.
     */
    private final View.OnClickListener bcl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v instanceof lxImg)) return;
            lxImg btnIco = (lxImg) v;
            if (!(btnIco.userTag instanceof com.elbelix.ThemeEvent)) return;
            if (v == tim) {
                if (tim.getSel()) {//第二次点击关闭定时
                    // If the timer never ran (zero duration), the second tap just closes the panel
                    // and no event is sent.
                    if (timeView.getTimeDurTms() == 0) {
                        tim.setSel(false);
                        timeView.setPanelVisible(false);
                        return;
                    }
                    // Otherwise the timer is stopped and eTimColse goes to the listener. tim stays
                    // selected here; closeTime is what deselects it.
                    timeView.setRunning(false);
                    if (null != listener)
                        listener.onThemeEvent(lxStandardTheme.this, false, com.elbelix.ThemeEvent.eTimColse);
                } else {//第一次点击开启定时
                    // The first tap only opens the timer panel; it does not start the timer.
                    tim.setSel(true);
                    timeView.setPanelVisible(true);
                }
            } else {
                // The button's new selection is the boolean that sendBtnEvent returns for its
                // current selection and tag.
                btnIco.setSel(sendBtnEvent(btnIco.getSel(), (ThemeEvent) btnIco.userTag));
            }
        }
    };

    /**
     * Builds "*1 " followed by ADD_QQ_TEXT_FULL, so the placeholder is always at index 0. bh is
     * passed as the size used to scale the icon.
     */
    public void setAddQQText(float bh) {
        String msg = String.format(Locale.ENGLISH, "*1 %s", ADD_QQ_TEXT_FULL);
        Spannable spannable = new SpannableStringBuilder(msg);
        // "*1" 占位处替换为图标
        int aPos = msg.indexOf("*1");
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.addqqicon);
        bmp = BitmapImageSpan.scaleBitmap(bmp, (int) bh);
        BitmapImageSpan sp = new BitmapImageSpan(bmp);
        // The image span covers the two placeholder characters, so the icon is drawn in their
        // place.
        spannable.setSpan(sp, aPos, aPos + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        UnderlineSpan undSp = new UnderlineSpan();
        // The underline runs from the space after the icon to the end of the text.
        spannable.setSpan(undSp, aPos + 2, msg.length(), 0);
        addme_txt.setText(spannable);
    }

    private static final String TAG = "lxStandardTheme";
    /**
     * addme_txt can show only while the stored count read at construction is below this.
     */
    private static final int MAX_ADD_QQ_COUNT = 5;
    private static final String addQQCountKey = "eAddQQCountKey";
    private static final String addQQShowKey = "eAddQQShowKey";
    private static final String mapTypeKey = "eMapTypeKey";
    private static final String mapDataKey = "eMapDataKey";
    public static final String ADD_QQ_TEXT_FULL = "加QQ群123456789不定期送福利。";
    public static final String ADD_QQ_TEXT = "加QQ群123456789不定期送福利";
    /**
     * Static, so it is shared by all instances. It holds the stored count as read before the
     * latest increment.
     */
    private static int addQQCount = 0;
    /**
     * Corner radius for the map-type options; it is 0 until setLayoutParams has computed it.
     */
    private float pathmcBgRadius = 0;

    /**
     * On the first check, the device language decides: tags starting with "zh" store 1 and all
     * others store 0. After that the stored value is used without looking at the language again.
     */
    private static void checkShowAddQQBtn(@NonNull Context context, TextView button) {
        int bshow = (Integer) PrefsStore.get(
                context, addQQShowKey, -1);
        if (bshow == -1) {//第一次检查时根据语言来显示隐藏添加群号链接
            String cTag = Locale.getDefault().getLanguage();
            boolean empty = TextUtils.isEmpty(cTag);
            if (!empty && cTag.startsWith("zh")) {
                bshow = 1;//显示qq群
            } else {
                bshow = 0;//隐藏群
            }
            PrefsStore.put(
                    context, addQQShowKey, bshow);
        }//浏览过几次后自动隐藏群号
        // For example, with 1 stored, the link shows while the count read is 0..4, which is the
        // first five constructions, and is hidden from the sixth on.
        boolean visible = bshow == 1 && addQQCount < MAX_ADD_QQ_COUNT;
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static int getAddQQCount(@NonNull Context context) {
        return (int) PrefsStore.get(
                context, addQQCountKey, 0);
    }

    /**
     * Loads the stored count into addQQCount before incrementing, so checkShowAddQQBtn sees the
     * value from before this construction.
     */
    private static void incrementAddQQCount(@NonNull Context context) {
        addQQCount = getAddQQCount(
                context);
        // The stored count stops growing at 6, one past the limit, which is enough to keep the
        // link hidden.
        if (addQQCount < MAX_ADD_QQ_COUNT + 1)
            PrefsStore.put(
                    context, addQQCountKey, addQQCount + 1);
    }

    /**
     * The text-image reports clicks to this view's onTextImgClick; when parent is null it is
     * returned without being added anywhere.
     */
    private lxTextImg createTextImg(Context context, ViewGroup parent, String text, int bgColor, int txColor, int... resId) {
        lxTextImg textImg = new lxTextImg(context);
        textImg.setStateData(text, bgColor, txColor, resId);
        textImg.clickable = true;
        textImg.listener = lxStandardTheme.this;
        if (null != parent)
            parent.addView(textImg);
        return textImg;
    }

    /**
     * The needle's rotation in degrees at zero throttle; full throttle rotates it to 0.
     */
    private static final float NEEDLE_START_ANGLE = -210.0f;

    private void initViews(@NonNull Context context) {
        // This must run before checkShowAddQQBtn further down, which reads addQQCount.
        incrementAddQQCount(
                context);
        mainLayout = ViewFactory.createFrame(themeContext, this, 0);
        topBar = ViewFactory.createFrame(themeContext, mainLayout, 0);
        topBar.setOnClickListener(clickListener);
        dialPanel = ViewFactory.createFrame(themeContext, mainLayout, 0);
        dialPanel.setOnClickListener(clickListener);
        // The map container and the black bar are created inside topBar, so the map shows only
        // while topBar is brought to the front.
        mapContainer = ViewFactory.createFrame(themeContext, topBar, 0xFFFF6666);
        blackBar = ViewFactory.createFrame(themeContext, topBar, 0xFF000000);
        topline = ViewFactory.createImage(themeContext, topBar, R.mipmap.topline, false);
        topline.setBackgroundColor(0xffffffff);
        mapty = ViewFactory.createImgBtn(themeContext, topBar, false, R.mipmap.btn_mapty_nor, R.mipmap.btn_mapty_sel, clickListener);
        path = ViewFactory.createImgBtn(themeContext, topBar, false, R.mipmap.btn_path_nor, R.mipmap.btn_path_sel, clickListener);
        // path is created but hidden, and its click branch does nothing.
        path.setVisibility(View.GONE);
        mapct = ViewFactory.createImgBtn(themeContext, topBar, false, R.mipmap.map_center_nor, R.mipmap.map_center_sel, clickListener);
        recd = ViewFactory.createImgBtn(themeContext, topBar, false, R.mipmap.rec_start, R.mipmap.rec_stop, clickListener);
        mapct.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != listener)
                    listener.onThemeEvent(lxStandardTheme.this, false, com.elbelix.ThemeEvent.eMapReCar);
                return true;
            }
        });
        dialBg = ViewFactory.createImage(themeContext, dialPanel, R.mipmap.bgimg, false);
        dialFace = ViewFactory.createImage(themeContext, dialPanel, R.mipmap.dial_bg, true);
        needle = ViewFactory.createImage(themeContext, dialPanel, R.mipmap.dial_point, false);
        batteryIcon = ViewFactory.createImage(themeContext, dialPanel, R.mipmap.battery0_0, false);
        speedDigit1 = ViewFactory.createImage(themeContext, dialPanel, R.mipmap.nb_0, false);
        speedDigit2 = ViewFactory.createImage(themeContext, dialPanel, R.mipmap.nb_0, false);
        speedUnitText = ViewFactory.createTextView(themeContext, dialPanel, "km/h", 0xFFFFFFFF, 0, null);
        maxSpeedPanel = ViewFactory.createFrame(themeContext, dialPanel, 0);
        maxSpeedPanel.setOnClickListener(clickListener);
        maxSpeedIcon = ViewFactory.createImage(themeContext, maxSpeedPanel, R.mipmap.maxspeed_icon, false);
        maxSpeedResetBtn = ViewFactory.createImgBtn(themeContext, maxSpeedPanel, false, R.mipmap.maxspeedreset_nor, R.mipmap.maxspeedreset_sel, clickListener);
        maxSpeedDigit1 = ViewFactory.createImage(themeContext, maxSpeedPanel, R.mipmap.nb_0, false);
        maxSpeedDigit2 = ViewFactory.createImage(themeContext, maxSpeedPanel, R.mipmap.nb_0, false);
        turnView = new lxTurnView(themeContext);
        dialPanel.addView(turnView);
        // timeView, the top-row buttons and the popup are added to this view itself rather than to
        // mainLayout, so bringToFront on the two layers does not move them.
        timeView = new lxTimeView(themeContext);
        addView(timeView);
        timeView.listener = this;
        swMap = ViewFactory.createImgBtn(themeContext, this, false, R.mipmap.swbtn_map_icon, R.mipmap.swbtn_ds_icon, clickListener);
        ble = ViewFactory.createImgBtn(themeContext, this, false, R.mipmap.btn_ble_nor, R.mipmap.btn_ble_nor1, bcl);
        ble.userTag = com.elbelix.ThemeEvent.eBtnEvBle;
        gps = createTextImg(themeContext, this, null, 0xFFFFFFFF, 0xFFFFFFFF, R.mipmap.btn_gps_nor, R.mipmap.btn_gps_per);
        lam = ViewFactory.createImgBtn(themeContext, this, false, R.mipmap.btn_light_nor, R.mipmap.btn_light_sel, false, bcl);
        lam.userTag = com.elbelix.ThemeEvent.eBtnEvLam;
        tim = ViewFactory.createImgBtn(themeContext, this, false, R.mipmap.btn_timming_nor, R.mipmap.btn_timming_sel, bcl);
        tim.userTag = com.elbelix.ThemeEvent.eBtnEvTim;
        bat = createTextImg(themeContext, this, null, 0xFFFFFFFF, 0xFFFFFFFF, R.mipmap.btn_battery_0, R.mipmap.btn_battery_1, R.mipmap.btn_battery_2);
        rcl = ViewFactory.createImgBtn(themeContext, this, false, R.mipmap.btn_rcctrl_per, R.mipmap.btn_rcctrl_nor, false, bcl);
        rcl.userTag = com.elbelix.ThemeEvent.eBtnEvRcl;
        set = ViewFactory.createImgBtn(themeContext, this, false, R.mipmap.btn_setup_nor, R.mipmap.btn_setup_sel, bcl);
        set.userTag = com.elbelix.ThemeEvent.eBtnEvSet;
        mct = ViewFactory.createImgBtn(themeContext, this, false, R.mipmap.btn_mycenter_nor, R.mipmap.btn_mycenter_sel, bcl);
        mct.userTag = com.elbelix.ThemeEvent.eBtnEvMct;
        err = ViewFactory.createImgBtn(themeContext, this, false, R.mipmap.btn_error_nor, R.mipmap.btn_error_sel, bcl);
        err.userTag = com.elbelix.ThemeEvent.eBtnEvErr;
        // err starts hidden; showMap still updates its images.
        err.setVisibility(View.GONE);
        addme_txt = ViewFactory.createTextView(themeContext, dialPanel, ADD_QQ_TEXT_FULL, 0xFFFFFFFF, 0, addQQClickListener);
        checkShowAddQQBtn(context, addme_txt);
        // The long press reacts only while the map is shown; otherwise it returns false and the
        // long press goes unhandled.
        swMap.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!swMap.getSel())
                    return false;
                sendBtnEvent(false, com.elbelix.ThemeEvent.eBtnEvSwMap);
                return true;
            }
        });
        // The popup overlay is added last among the children of this view, so it draws above the
        // buttons and timeView added before it.
        mapty_bg = ViewFactory.createFrame(themeContext, this, 0);
        mapty_bg.setVisibility(View.GONE);
        mapty_ly = ViewFactory.createFrame(themeContext, mapty_bg, 0);
        mapty_ly1 = ViewFactory.createFrame(themeContext, mapty_ly, 0xFF000000);
        mapty_title = ViewFactory.createTextView(themeContext, mapty_ly1, themeContext.getString(R.string.mapTypeV_title1), 0xFFFFFFFF, 0, null);
        mapty_type1 = ViewFactory.createTextView(themeContext, mapty_ly1, themeContext.getString(R.string.mapTypeV_type1), 0xFFFFFFFF, 0, clickListener);
        mapty_type2 = ViewFactory.createTextView(themeContext, mapty_ly1, themeContext.getString(R.string.mapTypeV_type2), 0xFFFFFFFF, 0, clickListener);
        mapty_dv = ViewFactory.createFrame(themeContext, mapty_ly, 0x30FFFFFF);
        mapty_bg.setOnClickListener(clickListener);
        mapty_ly.setOnClickListener(clickListener);
        // With mThrottle still 0, the needle starts at -210 degrees, matching NeedleThread's
        // mapping.
        needle.setRotation(NEEDLE_START_ANGLE + mThrottle * -NEEDLE_START_ANGLE);
        // -1 shows the battery0_0 icon and puts bat into state 2 until real data arrives.
        setBattery(-1);
        setMapData((int) PrefsStore.get(
                themeContext, mapDataKey, 0));
        // Draws the digits from the shared state so a newly built view matches the current data.
        updateState(lxTheme.themeState);
    }

    private void startNeedleThread() {
        // Stopping first means at most one NeedleThread is referenced. The null check after it
        // always passes, because stopNeedleThread leaves the field null.
        stopNeedleThread();
        if (needleThread == null) {
            needleThread = new NeedleThread();
            needleThread.start();
        }
    }

    private void stopNeedleThread() {
        if (needleThread != null) {
            // The flag and the interrupt together end the loop, and the field is cleared so that a
            // later start creates a new thread.
            needleThread.stopRequested = true;
            needleThread.interrupt();
            needleThread = null;
        }
    }

    /**
     * Each constructor lets the superclass set up themeContext and listener state, then builds the
     * full view tree through initViews.
     */
    public lxStandardTheme(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public lxStandardTheme(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public lxStandardTheme(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }
}
