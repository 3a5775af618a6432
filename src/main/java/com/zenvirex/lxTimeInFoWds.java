/*
 * Shows an end-of-ride summary dialog built on lxBasicWds, which supplies the context, root, title
 * bar, help button, content layout and listener used here. The constructors add seven bold text
 * views to the content layout: a time value, three labels and three values for distance, top speed
 * and average speed. showStats formats a millisecond duration and km-based figures through
 * lxSetUpWds' shared unit settings, then shows the dialog. setLayoutParams sizes the dialog from
 * the parent height and stacks the time line above three label/value rows.
 */
package com.zenvirex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import unnamed.ViewStyleUtils;
import unnamed.ViewFactory;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import unnamed.Logger;

/**
 * 骑行结束 弹框统计信息 展示
 */
public class lxTimeInFoWds extends lxBasicWds implements View.OnClickListener {
    private static final String TAG = "lxTimeInFoWds";
    //time mm:ss.xx
    private TextView timeValue = null;

    //驾驶里程
    private TextView dstLabel = null;
    //最大速度
    private TextView mxsLabel = null;
    //平均速度
    private TextView avsLabel = null;

    //驾驶里程
    private TextView distanceValue = null;
    //最大速度
    private TextView maxSpeedValue = null;
    //平均速度
    private TextView avgSpeedValue = null;

    /**
     * Extra offset added to the first row's y; it stays 0 in this class, so the block is centred
     * in the body.
     */
    private float topMargin = 0;
    private float winW = 0;
    private float bodyH = 0;

    public lxTimeInFoWds(@NonNull Context context) {
        super(context);
        initTextViews(context);
    }

    public lxTimeInFoWds(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initTextViews(context);
    }

    public lxTimeInFoWds(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTextViews(context);
    }

    /**
     * Reads this.context from the base class; texts stay empty until showStats fills them, and
     * sizes are set only in setLayoutParams.
     */
    private void initTextViews(@NonNull Context context) {
        this.timeValue = ViewFactory.createTextView(this.context, this.contentLayout, null,
                Color.BLACK, 0, null);
        this.dstLabel = ViewFactory.createTextView(this.context, this.contentLayout, "DST",
                Color.WHITE, 0, null);
        this.mxsLabel = ViewFactory.createTextView(this.context, this.contentLayout, "MXS",
                Color.WHITE, 0, null);
        this.avsLabel = ViewFactory.createTextView(this.context, this.contentLayout, "AVS",
                Color.WHITE, 0, null);
        this.distanceValue = ViewFactory.createTextView(this.context, this.contentLayout, null,
                Color.BLACK, Color.WHITE, null);
        this.maxSpeedValue = ViewFactory.createTextView(this.context, this.contentLayout, null,
                Color.BLACK, Color.WHITE, null);
        this.avgSpeedValue = ViewFactory.createTextView(this.context, this.contentLayout, null,
                Color.BLACK, Color.WHITE, null);

        this.timeValue.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        this.dstLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        this.mxsLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        this.avsLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        this.distanceValue.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        this.maxSpeedValue.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        this.avgSpeedValue.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    /**
     * duration is in milliseconds; distance and speeds arrive in km and km/h and are converted for
     * display.
     */
    public void showStats(long duration, double distanceKm, double maxSpeedKmh, double avgSpeedKmh,
                          lxBasicWds.Listener listener) {
        this.listener = listener;
        Logger.debug(TAG, "show tongji: %d  %.3f  bEnableClick:%d",
                duration, distanceKm, enableClick ? 1:0);
        // Example: 125430 ms gives minute 2, second 5, centis 43, shown as "02:05.43". Minutes are
        // not wrapped, so one hour shows "60:00.00".
        long minute = (duration / (60*1000)); // 总分钟
        long second = (duration / 1000) % 60; // 秒
        long centis = (duration % 1000 / 10); //总豪秒 取前两位

        this.titleText.setText(null);

        // An average above the maximum counts as invalid and shows "--" followed by the unit, e.g.
        // "--km/h".
        boolean valid = (avgSpeedKmh <= maxSpeedKmh);

        this.timeValue.setText(String.format(Locale.ENGLISH, "%02d:%02d.%02d",
                minute, second, centis));

        // Locale.ENGLISH keeps a dot as the decimal separator in every app language; distance gets
        // two decimals and speeds none.
        this.distanceValue.setText(String.format(Locale.ENGLISH, "%.2f%s",
                lxSetUpWds.convertDistance(this.context, distanceKm),
                lxSetUpWds.getDistanceUnit()));
        this.maxSpeedValue.setText(String.format(Locale.ENGLISH, "%.0f%s",
                lxSetUpWds.convertSpeed(this.context, maxSpeedKmh), lxSetUpWds.getSpeedUnit()));
        this.avgSpeedValue.setText((valid ? String.format(Locale.ENGLISH, "%.0f",
                lxSetUpWds.convertSpeed(this.context, avgSpeedKmh)) : "--")
                + lxSetUpWds.getSpeedUnit());

        setVisibility(VISIBLE);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        int vWidth = params.width;
        int vHeight = params.height;
        // Negative sizes (MATCH_PARENT, WRAP_CONTENT) skip layout entirely.
        if (vWidth < 0 || vHeight < 0)
            return;

        // Everything scales from the parent height. A height of 1000 gives a 910 x 700 dialog with
        // a 70-high title and a 630-high body, centred in the parent; the parent width only moves
        // winX.
        float winHeight = vHeight * 0.70000f;
        float winWidth = winHeight * 1.3f;
        float titleHeight = winHeight * 0.1f;
        float bodyHeight = winHeight - titleHeight;
        float title_X = titleHeight;
        float title_Y = 0;

        float button_w = titleHeight * 1.2f;
        float button_h = titleHeight * 1f;

        this.winW = winWidth;
        this.bodyH = bodyHeight;

        float titleTxtSize = titleHeight * 0.45f;

        this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTxtSize);

        float winX = (vWidth - winWidth) / 2;
        float winY = ((float) vHeight - winHeight) / 2;
        ViewFactory.setFrame(winX, winY, winWidth, winHeight, this.rootView);
        ViewFactory.setFrame(0, 0, winWidth, titleHeight, this.titleBar);
        ViewFactory.setFrame(title_X, title_Y, winWidth - title_X * 2, titleHeight, this.titleText);
        ViewFactory.setFrame(winWidth - button_w, 0, button_w, button_h, this.helpButton);

        ViewFactory.setFrame(0, titleHeight, winWidth, bodyHeight, this.contentLayout);
        // Half the title height (35 in the example) serves as the corner radius and, doubled, as
        // the horizontal margin.
        float radius = titleHeight * 0.5f;
        ViewStyleUtils.setCornerBg(0x80000000, Color.TRANSPARENT, 0,
                new float[]{radius, radius, radius, radius, 0, 0, 0, 0},
                this.titleBar);
        ViewStyleUtils.setRoundBackground(0xFFF5F5F5, Color.TRANSPARENT, 0,
                radius, this.rootView);

        // In the example: itemH ≈ 118.7, rowH ≈ 106.8, label height ≈ 53.4, label width ≈ 133.5.
        float itemH = bodyHeight * 0.18840579710144928f;
        float rowH = itemH * 0.9f;
        float halfW = winWidth / 2;
        float labelH = rowH * 0.5f;
        float labelW = labelH * 2.5f;

        // Centres the time line plus three rows in the body: (630 - 118.7 - 3 x 106.8) / 2 ≈ 95.4
        // in the example.
        float itemY = topMargin + (bodyHeight - itemH - 3 * rowH) / 2;

        this.timeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemH * 0.7f);
        float labelTxtSize = labelH * 0.5f;
        this.dstLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTxtSize);
        this.mxsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTxtSize);
        this.avsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTxtSize);
        this.distanceValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowH * 0.6f);
        this.maxSpeedValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowH * 0.6f);
        this.avgSpeedValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowH * 0.6f);

        float margin = radius * 2;
        ViewFactory.setFrame(radius, itemY,
                winWidth - margin, itemH, this.timeValue); itemY += itemH;
        // Labels end one margin left of the centre line and values start one radius left of it;
        // the example gives labelX ≈ 251.5 and valueX 420.
        float labelX = halfW - labelW - margin;
        // Centres each label in its row; because labelH is rowH / 2, the offset is rowH / 4.
        float labelOffset = (rowH - labelH) / 2;
        ViewFactory.setFrame(labelX, itemY + labelOffset,
                labelW, labelH, this.dstLabel);
        float valueX = halfW - radius;
        ViewFactory.setFrame(valueX, itemY,
                halfW, rowH, this.distanceValue);

        itemY += rowH;
        ViewFactory.setFrame(labelX, itemY + labelOffset,
                labelW, labelH, this.mxsLabel);
        ViewFactory.setFrame(valueX, itemY,
                halfW, rowH, this.maxSpeedValue);

        itemY += rowH;
        ViewFactory.setFrame(labelX, itemY + labelOffset,
                labelW, labelH, this.avsLabel);
        ViewFactory.setFrame(valueX, itemY,
                halfW, rowH, this.avgSpeedValue);

        // Half the label height as radius turns each label into a pill; this is redone on every
        // layout pass because labelH follows the size.
        ViewStyleUtils.setRoundBackground(0xFFA1A1A1, Color.TRANSPARENT, 0,
                labelH/2, this.dstLabel);
        ViewStyleUtils.setRoundBackground(0xFFA1A1A1, Color.TRANSPARENT, 0,
                labelH/2, this.mxsLabel);
        ViewStyleUtils.setRoundBackground(0xFFA1A1A1, Color.TRANSPARENT, 0,
                labelH/2, this.avsLabel);
    }

    @Override
    public void hide() {
        this.setVisibility(GONE);
    }
}
